/*
 * Presenter state reporting whether microphone permission is granted and which step of the
 * microphone permission flow was last reached.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterState;

public interface MicPermissionState extends PresenterState {
    enum PermissionStep {
        NONE,
        AFTER_GRANTING_MICROPHONE_PERMISSION,
        AFTER_DENYING_MICROPHONE_PERMISSION,
        AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE;
    }
    boolean isPermissionGranted();
    PermissionStep getPermissionStep();
}
