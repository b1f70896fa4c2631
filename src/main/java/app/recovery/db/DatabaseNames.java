package app.recovery.db;

/**
 * File names of the 4.x app's per-user databases, in the app's databases folder.
 */
public final class DatabaseNames {
    public static final String TABLE_OFFLINE_TRANSACTIONS = "OfflineTransactions";

    /**
     * For example "merchant" gives "roampayapi_merchant.db".
     */
    public static String databaseNameFor(final String userName) {
        return "roampayapi_" + userName + ".db";
    }
}
