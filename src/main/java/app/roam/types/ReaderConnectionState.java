package app.roam.types;

/**
 * A description of the current Reader connection state
 */
public enum ReaderConnectionState
{
    /**
     * There is no parser here; ReaderConnectionState.valueOf throws IllegalArgumentException for a
     * name that doesn't match.
     */
    BluetoothRequired,      // BT needs to be turned on in order to set up this reader
    Unavailable,            // The reader is not available
    Connectable,            // Device is connectable but the connection has not been initiated
    Connecting,             // Connection for the device is in progress
    SettingUp,              // Device is actively being set up
    Connected,              // The device is available and ready
}
