/*
 * When the event bus reports a lost tag, this records on the shared PairingController that it
 * should resume after system settings, then opens the app settings screen.
 */
package app.settings.peripherals;

import app.device.ShownEventBus;

public class LocationSettingsListener implements ShownEventBus.StatusListener {
    public final PairingController presenter;

    public LocationSettingsListener(PairingController presenter) {
        this.presenter = presenter;
    }

    public void onTagFound(String tag) {}

    public void onTagLost(String tag) {
        this.presenter.pendingStep = LocationPermissionState.PermissionStep.AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_LOCATION;
        // The presenter's host must be an AudioJackConnector, or this cast throws
        // ClassCastException.
        this.presenter.view.startActivityFor(((AudioJackConnector)this.presenter.host).createAppSettingsIntent());
    }

    public void onTagError(String error) {}
}
