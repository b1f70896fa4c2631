package app.roam.types;

/**
 * The method in which Callback data should be returned
 */
public enum CallbackType
{
    /**
     * No parser is defined; valueOf throws for unmatched names instead of returning Unknown.
     */
    Unknown,                // The callback type is unknown
    PostCallbackUrl,        // Return all callback data by POSTing data to a user-defined Callback URL
    QueryStringCallbackUrl, // Return a limited subset of data in a URL query string (appended to the User-defined Callback URL)
    NativeApp,              // Launch the application defined at the user-defined Callback URL
}
