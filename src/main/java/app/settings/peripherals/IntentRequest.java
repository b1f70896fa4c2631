/*
 * Holds an Intent together with the context, DeviceConfig and BluetoothReaderState to handle it
 * with. All four fields are final and set once in the constructor, and the class adds no behavior
 * of its own.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.Intent;

import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;

public class IntentRequest implements SettingsEventSink {
    public final Context context;
    public final DeviceConfig callback;
    public final BluetoothReaderState session;
    public final Intent intent;

    public IntentRequest(Context context, DeviceConfig callback, BluetoothReaderState session, Intent intent) {
        this.context = context;
        this.callback = callback;
        this.session = session;
        this.intent = intent;
    }
}
