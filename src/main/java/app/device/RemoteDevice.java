/*
 * A read-only view of a device's name, address and bond state.
 */
package app.device;

public interface RemoteDevice {
    String getName();
    String getAddress();
    int getBondState();
}
