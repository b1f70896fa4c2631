/*
 * Presenter state that reports the last permission step the flow reached, covering grant, denial
 * and return from system settings for both location and microphone.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterState;

public interface LocationPermissionState extends PresenterState {
    enum PermissionStep {
        NONE,
        AFTER_GRANTING_LOCATION_PERMISSION,
        AFTER_DENYING_LOCATION_PERMISSION,
        AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_LOCATION,
        AFTER_GRANTING_MICROPHONE_PERMISSION,
        AFTER_DENYING_MICROPHONE_PERMISSION,
        AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_MICROPHONE;
    }

    PermissionStep getPermissionStep();
}
