/*
 * Drives the microphone-permission step of pairing a reader through the audio jack. start listens
 * for headset plugs, switches the host into audio-jack pair mode and puts two dialog listeners on
 * ShownEventBus. It then resumes from pendingStep, which permission results or the settings dialog
 * set, and resets it to NONE. checkPermissionAndRecord either calls startRecording or asks the
 * view to request RECORD_AUDIO. startRecording finishes the connection through the session and
 * dismisses the view. stop removes the listeners and leaves pair mode unless a dismissal is
 * pending, and getState and onStateChanged carry pendingStep and dismissPending across recreation.
 */
package app.settings.peripherals;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.device.HeadsetPlugReceiver;
import app.device.ShownEventBus;
import app.reader.ui.DialogRequirement;

public final class MicPermissionPresenter implements MicPairingPresenter {

    public final SettingsEventSink dependencies;
    public PairingView view;
    /**
     * A plug shows the warning and the pairing confirmation whatever the connected flag says; an
     * unplug shows only the warning.
     */
    public final HeadsetPlugReceiver.HeadsetListener permissionListener = new HeadsetPlugReceiver.HeadsetListener() {
        @Override
        public void onPlugged(boolean connected) {
            view.showAudioJackWarning();
            view.showPairingConfirmation();
        }
        @Override
        public void onUnplugged() {
            view.showAudioJackWarning();
        }
    };
    public ReaderPresenter2 navigator;
    /**
     * Becomes true after startRecording runs with a navigator, or is restored from saved state.
     * stop then does not leave pair mode.
     */
    public boolean dismissPending;
    /**
     * A step recorded now and acted on in the next start, which resets it to NONE.
     */
    public MicPermissionState.PermissionStep pendingStep = MicPermissionState.PermissionStep.NONE;

    public MicPermissionPresenter(SettingsEventSink dependencies) {
        this.dependencies = dependencies;
    }


    @Override
    public void onStateChanged(PairingView view, MicPermissionState state) {
        this.view = view;
        this.view.attachPresenter(this);
        if (state != null) {
            final MicPermissionState permissionState = state;
            pendingStep = permissionState.getPermissionStep();
            dismissPending = permissionState.isPermissionGranted();
        }
    }

    @Override
    public MicPermissionState getState() {
        return new ReaderPairingItem(pendingStep, dismissPending);
    }

    @Override
    public void start() {
        // After a resumed permission step, the session's connection mode is set back to NONE.
        final DialogRequirement audioJackForNewConnectionTurnOff = DialogRequirement.NONE;
        HeadsetPlugReceiver.INSTANCE.register(permissionListener);
        ((IntentRequest) dependencies).callback.enterPairViaAudioJackMode();
        ShownEventBus.INSTANCE.listeners.put("DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION", new ShownEventBus.StatusListener() {
            @Override
            public void onTagLost(String tag) {
                // When the confirmation dialog tag is lost, the permission is checked.
                checkPermissionAndRecord();
            }

            @Override
            public void onTagFound(String tag) {
            }

            @Override
            public void onTagError(String tag) {
            }
        });
        // The key starts with a space, and stop removes it with the same string.
        ShownEventBus.INSTANCE.listeners.put(" DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG", new ShownEventBus.StatusListener() {
            @Override
            public void onTagFound(String tag) {
                ((IntentRequest) dependencies).session.connectionMode = DialogRequirement.NONE;
            }

            @Override
            public void onTagLost(String tag) {
                // The step is recorded first, so the next start re-checks the permission after the
                // intent held by dependencies returns.
                pendingStep = MicPermissionState.PermissionStep.AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE;
                view.startIntent(((IntentRequest) dependencies).intent);
            }

            @Override
            public void onTagError(String tag) {
            }
        });
        // NONE matches no case. For example, after a denial the next start shows the
        // permission-required view, then the step goes back to NONE.
        if (pendingStep != null) {
            switch (pendingStep) {
                case AFTER_DENYING_MICROPHONE_PERMISSION:
                    view.showPermissionRequired();
                    break;
                case AFTER_GRANTING_MICROPHONE_PERMISSION:
                    startRecording();
                    ((IntentRequest) dependencies).session.connectionMode = audioJackForNewConnectionTurnOff;
                    break;
                case AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE:
                    checkPermissionAndRecord();
                    ((IntentRequest) dependencies).session.connectionMode = audioJackForNewConnectionTurnOff;
                    break;
            }
            pendingStep = MicPermissionState.PermissionStep.NONE;
        }
    }

    @Override
    public void stop() {
        ShownEventBus.INSTANCE.listeners.remove("DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION");
        ShownEventBus.INSTANCE.listeners.remove(" DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG");

        HeadsetPlugReceiver.INSTANCE.unregister(permissionListener);
        // Pair mode stays on when startRecording has already finished the connection.
        if (!dismissPending) {
            ((IntentRequest) dependencies).callback.exitPairViaAudioJackMode();
        }
    }

    @Override
    public void attachView(PairingView view) {
        this.view = view;
        this.view.attachPresenter(this);
    }

    @Override
    public void setReaderListener(ReaderPresenter2 listener) {
        navigator = listener;
    }

    /**
     * A step already pending stops a second permission request, which is left to the next start.
     * Before requesting, the session's connection mode is set to PERMISSION.
     */
    public final void checkPermissionAndRecord() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(((IntentRequest) dependencies).context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            startRecording();
        } else if (pendingStep == MicPermissionState.PermissionStep.NONE) {
            ((IntentRequest) dependencies).session.connectionMode = DialogRequirement.PERMISSION;
            view.requestRecordPermission();
        }
    }

    @Override
    public void onPermissionDenied() {
        // Only records the result; the next start shows the permission-required view.
        pendingStep = MicPermissionState.PermissionStep.AFTER_DENYING_MICROPHONE_PERMISSION;
    }

    @Override
    public void onPermissionGranted() {
        // Only records the result; the next start calls startRecording.
        pendingStep = MicPermissionState.PermissionStep.AFTER_GRANTING_MICROPHONE_PERMISSION;
    }

    @Override
    public void onOpenSettings() {
        view.showPairingCancelled();
        view.dismissView();
    }

    @Override
    public void onCancelPairing() {
        view.showPairingCancelled();
    }

    /**
     * Without a navigator only the view is dismissed, and dismissPending stays false, so stop
     * later leaves pair mode.
     */
    public final void startRecording() {
        if (navigator != null) {
            dismissPending = true;
            ((IntentRequest) dependencies).session.finishConnecting();
            ((IntentRequest) dependencies).session.setAutoConnectReader(null);
            navigator.onStopConnect();
        }
        view.dismissView();
    }
}
