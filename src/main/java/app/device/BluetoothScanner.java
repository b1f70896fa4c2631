/*
 * Looks up the default Bluetooth adapter once per instance and passes discovery calls on to it.
 * Each query returns false instead of failing when the device has no adapter.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

/** Wraps the default Bluetooth adapter for device discovery. */
public final class BluetoothScanner implements ReaderMarker {
    /**
     * This shared instance is the one DiscoveryReceiver uses to build its filter and to start and
     * cancel scans.
     */
    public static BluetoothScanner INSTANCE = new BluetoothScanner();

    public BluetoothScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }
    public final BluetoothAdapter adapter;

    /**
     * The filter covers both broadcasts DiscoveryReceiver handles: a device was found, and the
     * scan finished.
     */
    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    public boolean isDiscovering() {
        return adapter != null && adapter.isDiscovering();
    }
    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }
    public boolean startDiscovery() {
        return adapter != null && adapter.startDiscovery();
    }
    public boolean cancelDiscovery() {
        return adapter != null && adapter.cancelDiscovery();
    }
}
