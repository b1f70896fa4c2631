package app.settings.peripherals;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.device.HeadsetPlugReceiver;
import app.device.ShownEventBus;
import app.reader.ui.DialogRequirement;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;

/**
 * Drives audio-jack pairing together with the microphone permission flow. pendingStep records
 * where that flow stopped, so the next start() can resume it after the permission dialog or system
 * settings.
 */
public final class MicPermissionPresenter implements MicPairingPresenter {

    public final SettingsEventSink dependencies;
    public PairingView view;
    /**
     * A headset connection shows the jack warning and then the pairing confirmation. Unplugging
     * shows only the warning.
     */
    public final HeadsetPlugReceiver.HeadsetListener permissionListener = new HeadsetPlugReceiver.HeadsetListener() {
        @Override
        public void onHeadsetChanged(boolean connected) {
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
     * Set once recording starts for a navigator. stop() then leaves audio-jack mode active so the
     * connection can continue.
     */
    public boolean dismissPending;
    public MicPermissionState.PermissionStep pendingStep = MicPermissionState.PermissionStep.NONE;

    public MicPermissionPresenter(SettingsEventSink dependencies) {
        this.dependencies = dependencies;
    }


    @Override
    public void attach(PresenterView view, PresenterState state) {
        this.view = (PairingView)view;
        this.view.attachPresenter(this);
        // Restores the step and the dismiss flag after recreation. A null state keeps the
        // defaults.
        if (state != null) {
            final MicPermissionState permissionState = (MicPermissionState) state;
            pendingStep = permissionState.getPermissionStep();
            dismissPending = permissionState.isPermissionGranted();
        }
    }

    @Override
    public PresenterState getState() {
        return new ReaderPairingItem(pendingStep, dismissPending);
    }

    @Override
    public void start() {
        final DialogRequirement audioJackForNewConnectionTurnOff = DialogRequirement.NONE;
        dependencies.registerHeadsetChangeListener(permissionListener);
        dependencies.rootActivity().enterPairViaAudioJackMode();
        // Dismissing the reader-in-port confirmation triggers the permission check.
        ShownEventBus.INSTANCE.listeners.put("DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION", new ShownEventBus.StatusListener() {
            @Override
            public void onTagLost(String tag) {
                checkPermissionAndRecord();
            }

            @Override
            public void onTagFound(String tag) {
            }

            @Override
            public void onTagIgnored(String tag) {
            }
        });
        ShownEventBus.INSTANCE.listeners.put(" DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG", new ShownEventBus.StatusListener() {
            @Override
            public void onTagFound(String tag) {
                dependencies.session().connectionMode = DialogRequirement.NONE;
            }

            @Override
            public void onTagLost(String tag) {
                // Records the trip to system settings before leaving, so start() re-checks the
                // permission on return.
                pendingStep = MicPermissionState.PermissionStep.AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE;
                view.startIntent(dependencies.intent());
            }

            @Override
            public void onTagIgnored(String tag) {
            }
        });
        // Each step is handled once and then reset to NONE.
        if (pendingStep != null) {
            switch (pendingStep) {
                case AFTER_DENYING_MICROPHONE_PERMISSION:
                    view.showPermissionRequired();
                    break;
                case AFTER_GRANTING_MICROPHONE_PERMISSION:
                    startRecording();
                    dependencies.session().connectionMode = audioJackForNewConnectionTurnOff;
                    break;
                case AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE:
                    checkPermissionAndRecord();
                    dependencies.session().connectionMode = audioJackForNewConnectionTurnOff;
                    break;
            }
            pendingStep = MicPermissionState.PermissionStep.NONE;
        }
    }

    @Override
    public void stop() {
        ShownEventBus.INSTANCE.listeners.remove("DIALOG_RP450_READER_IN_AUDIOJACK_PORT_CONFIRMATION");
        ShownEventBus.INSTANCE.listeners.remove("DIALOG_PERMISSION_REQUIRED_MICROPHONE");

        dependencies.unregisterHeadsetChangeListener(permissionListener);
        if (!dismissPending) {
            dependencies.rootActivity().exitPairViaAudioJackMode();
        }
    }

    @Override
    public void attachView(PresenterView view) {
        this.view = (PairingView)view;
        this.view.attachPresenter(this);
    }

    @Override
    public void setReaderListener(ReaderPresenter2 listener) {
        navigator = listener;
    }

    /**
     * Records if the permission is granted. Otherwise it requests the permission only when no step
     * is pending, which avoids prompting again straight after a denial or a grant.
     */
    public final void checkPermissionAndRecord() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(dependencies.context(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            startRecording();
        } else if (pendingStep == MicPermissionState.PermissionStep.NONE) {
            dependencies.session().connectionMode = DialogRequirement.PERMISSION;
            view.requestRecordPermission();
        }
    }

    @Override
    public void onPermissionDenied() {
        pendingStep = MicPermissionState.PermissionStep.AFTER_DENYING_MICROPHONE_PERMISSION;
    }

    @Override
    public void onPermissionGranted() {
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
     * The connect flow is finished only when a navigator is set. The view is dismissed in either
     * case.
     */
    public final void startRecording() {
        if (navigator != null) {
            dismissPending = true;
            dependencies.session().finishConnecting();
            dependencies.session().setAutoConnectReader(null);
            navigator.onStopConnect();
        }
        view.dismissView();
    }
}
