/*
 * Holds one DeviceConfig and one BluetoothReaderState together in public mutable fields; the
 * constructor takes the config first.
 */
package app.settings.peripherals;

import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;

public final class ConnectionHolder {
    public BluetoothReaderState peripheralSettings;
    public DeviceConfig readerManager;

    public ConnectionHolder(DeviceConfig readerManager, BluetoothReaderState peripheralSettings) {
        this.readerManager = readerManager;
        this.peripheralSettings = peripheralSettings;
    }
}
