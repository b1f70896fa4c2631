/*
 * Sets up a reader connection over the audio jack and offers small helpers around it. One helper
 * records the paired reader model in the analytics tracker. Another clears the session's connected
 * reader and asks the router to initialise an RP450c reader over the audio jack. The others build
 * an Intent for this app's system details screen and ask AudioManager whether a wired headset is
 * plugged in. The methods share only the fields set in the constructor and need no particular call
 * order.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import app.device.AnalyticsTracker;
import app.device.ReaderMarker;
import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;

import java.util.ArrayList;

public final class AudioJackConnector implements ReaderEventMarker {
    public final BluetoothReaderState session;
    public final DeviceConfig router;
    public final ReaderMarker deviceManager;
    public final Context context;
    public final boolean connectOnStart;

    public AudioJackConnector(Context context, ReaderMarker deviceManager, DeviceConfig router, BluetoothReaderState session, boolean connectOnStart) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.router = router;
        this.session = session;
        this.connectOnStart = connectOnStart;
    }


    public void setReaderModel(ReaderModel model) {
        // The model goes into a process-wide singleton, so the last call wins for every later
        // reader of pairedDeviceType.
        AnalyticsTracker.INSTANCE.pairedDeviceType = model;
    }

    public void connectAudioJack() {
        // The session drops any reader it held before the router starts a new audio-jack
        // initialisation.
        session.setConnectedReader(null);
        ArrayList<ReaderModel> models = new ArrayList<>();
        // The list holds exactly one model, so only RP450c is offered to the router for this
        // connection.
        models.add(ReaderModel.RP450c);
        router.initReader(context, models, ReaderCommType.AudioJack);
    }

    public Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI built from this app's own package name points the settings action at
        // this app's details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    public boolean isHeadsetPlugged() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.isWiredHeadsetOn();
    }
}
