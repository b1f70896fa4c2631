/*
 * Runs the dialog for connecting a reader through the audio jack. start enters dialog mode, then
 * checks for a wired headset: if one is plugged in it picks a dialog at once, and if not it
 * registers headsetListener and waits. A plug event checks the RECORD_AUDIO permission, then
 * either continues or records a PERMISSION requirement and asks for it. stop unregisters the
 * listener and leaves dialog mode. host is always used as a ReaderConnection, and view must be
 * attached before start, since both paths call it.
 */
package app.settings.peripherals;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import app.device.HeadsetPlugReceiver;
import app.reader.ui.DialogRequirement;
import app.reader.ui.PresenterView;
import app.roam.types.ReaderCommType;

/**
 * Presenter for connecting a reader through the {@link ReaderCommType#AudioJack audio jack}.
 */
public final class AudioJackPresenter implements LedPairingView2 {
  /**
   * Set by attachView; start and every listener callback dereference it.
   */
  public AudioJackReaderView view;
  /**
   * Cast to ReaderConnection at each use, so any other Marker fails at the first call.
   */
  public Marker host;

  /** A listener for headset plug events. */
  public HeadsetPlugReceiver.HeadsetListener headsetListener = new HeadsetPlugReceiver.HeadsetListener() {
    @Override public void onPlugged(boolean isPluggedIn) {
      // Clears the waiting dialog before the permission decision picks the next step.
      view.dismissDialog();
      // The audio jack reader can only be used with the record audio permission.
      final boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(((ReaderConnection) host).appContext,
        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      // If the permission is missing, the mode set below stays PERMISSION until onPairingSucceeded
      // sets it back to NONE.
      if (hasPermission) {
        view.continueAfterConfirm();
      } else {
        ((ReaderConnection) host).readerConnection.connectionMode = DialogRequirement.PERMISSION;
        view.requestRecordAudioPermission();
      }
    }

    @Override public void onUnplugged() {
    }
  };

  public AudioJackPresenter(Marker host) {
    this.host = host;
  }

  @Override public void start() {
    final ReaderConnection setup = (ReaderConnection) host;
    // stop is what leaves this mode again.
    setup.readerConnection.enterConnectReaderViaAudioJackDialogMode();
    AudioManager manager = (AudioManager) setup.appContext.getSystemService(Context.AUDIO_SERVICE);
    boolean isHeadsetOn = manager.isWiredHeadsetOn();
    if (isHeadsetOn) {
      view.dismissDialog();
      // Counts as connected only if the callback is ready and its config is AudioJack; a ready
      // reader on another comm type falls through to the prompts.
      boolean deviceReady = setup.callback.isReady()
        && setup.callback.getReaderConfig() == ReaderCommType.AudioJack;
      if (deviceReady) {
        view.showAlreadyConnectedDialog();
      } else {
        // Example: with mode PERMISSION and autoConnect true, no prompt is shown; with autoConnect
        // false, the prompts always appear.
        if (setup.readerConnection.connectionMode == DialogRequirement.NONE || !setup.autoConnect) {
          view.showAlreadyConnectedPrompt();
          view.showPortConfirmationDialog();
        }
      }
    } else {
      // Only registered when no headset is on; stop unregisters it in either case.
      setup.readerConfig.register(headsetListener);
    }
  }

  @Override public void attachView(AudioJackReaderView view) {
    this.view = view;
    this.view.attachPresenter(this);
  }

  @Override public void stop() {
    ((ReaderConnection) host).readerConfig.unregister(headsetListener);
    ((ReaderConnection) host).readerConnection.exitConnectReaderViaAudioJackDialogMode();
  }

  @Override public void hideProgress() {
    view.dismissDialog();
  }

  @Override public void onPairingSucceeded() {
    ((ReaderConnection) host).readerConnection.connectionMode = DialogRequirement.NONE;
    view.continueAfterConfirm();
  }

  @Override public void onPairingFailed() {

  }
}
