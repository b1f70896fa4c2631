package app.settings.peripherals;

/**
 * getPermissionStep returns whatever callback_ holds, initially the constructor argument.
 */
public class CallbackHolder implements LocationPermissionState {

    public CallbackHolder(final LocationPermissionState.PermissionStep callback) { callback_=callback; }

    @Override
    public LocationPermissionState.PermissionStep getPermissionStep() { return callback_; }

    public LocationPermissionState.PermissionStep callback_;

}
