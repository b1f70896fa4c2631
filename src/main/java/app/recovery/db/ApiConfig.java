package app.recovery.db;

/**
 * Where the 4.x offline transactions go: the 4.x server's URL, set before a session is started.
 */
public final class ApiConfig {
    public static String hostUrl;
}
