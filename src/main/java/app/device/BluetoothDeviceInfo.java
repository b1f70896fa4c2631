/*
 * Copies a Bluetooth device's name, address and bond state into final fields once, at
 * construction. Later reads through RemoteDevice return those captured values and do not query the
 * device again.
 */
package app.device;

import android.bluetooth.BluetoothDevice;

/** Snapshot of a {@link BluetoothDevice}'s name, address and bond state. */
public final class BluetoothDeviceInfo implements RemoteDevice {
    public final int bondState;
    public final String name;
    public final String address;
    public BluetoothDeviceInfo(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
        this.bondState = device.getBondState();
    }
    @Override public String getName() {
        return name;
    }
    @Override public String getAddress() {
        return address;
    }
    @Override public int getBondState() {
        return bondState;
    }
}
