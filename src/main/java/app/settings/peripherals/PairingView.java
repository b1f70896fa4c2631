/*
 * View contract driven by MicPairingPresenter: alerts, permission request, settings-intent launch,
 * dismissal and cancellation notice for audio-jack pairing.
 */
package app.settings.peripherals;

import android.content.Intent;

import app.reader.ui.PresenterView;

public interface PairingView extends PresenterView<MicPairingPresenter> {

    void showPermissionRequired();
    void dismissView();
    void showPairingConfirmation();
    void startIntent(Intent settingsIntent);
    void showAudioJackWarning();
    void showPairingCancelled();
    void requestRecordPermission();
}
