package app.settings.peripherals;

import app.device.ShownEventBus;

public class LocationSettingsListener implements ShownEventBus.StatusListener {
    public final PairingController presenter;

    public LocationSettingsListener(PairingController presenter) {
        this.presenter = presenter;
    }

    public void onTagFound(String tag) {}

    /**
     * The step is recorded before settings open, so returning from system settings is handled as
     * the location permission step.
     */
    public void onTagLost(String tag) {
        this.presenter.permissionStep = PairingContract.PermissionStep.AFTER_RETURNING_FROM_SYSTEM_SETTINGS_FOR_LOCATION;
        this.presenter.view.startActivityFor(((AppSettingsProvider)this.presenter.settingsProvider).createAppSettingsIntent());
    }

    public void onTagError(String error) {}
}
