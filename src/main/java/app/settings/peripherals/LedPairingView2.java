package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

/**
 * Presenter of the audio-jack reader dialog: its back button and the microphone permission result.
 */
public interface LedPairingView2 extends ViewPresenter<AudioJackReaderView> {
    void hideProgress();
    void onPairingSucceeded();
    void onPairingFailed();
}
