/*
 * View for audio-jack pairing, tied to a LedPairingView2 through PresenterView: alerts, dismissal,
 * host confirmation and the microphone permission request.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterView;

public interface AudioJackReaderView extends PresenterView<LedPairingView2> {

  void showPortConfirmationDialog();

  void showAlreadyConnectedPrompt();

  void showAlreadyConnectedDialog();

  void dismissDialog();

  void continueAfterConfirm();

  void requestRecordAudioPermission();
}
