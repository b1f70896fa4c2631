/*
 * Immutable holder for what a reader connection is set up with: a DeviceConfig callback, a
 * headset-plug receiver, a Bluetooth reader state and an auto-connect flag.
 */
package app.settings.peripherals;

import android.content.Context;

import app.device.HeadsetPlugReceiver;
import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;

public final class ReaderConnection implements Marker
{
    public final DeviceConfig callback;
    public final BluetoothReaderState readerConnection;
    public final Context appContext;
    public final boolean autoConnect;
    public final HeadsetPlugReceiver readerConfig;

    public ReaderConnection(Context context, DeviceConfig callback, HeadsetPlugReceiver readerConfig, BluetoothReaderState readerConnection, boolean autoConnect)
    {
        // Keeps the application context rather than the given one, so an Activity passed in is not
        // held by this object.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        this.readerConfig = readerConfig;
        this.readerConnection = readerConnection;
        this.autoConnect = autoConnect;
    }
}
