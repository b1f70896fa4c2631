/*
 * Creates and opens the on-device SQLite file that holds per-user records as blobs: a transactions
 * table, a transaction_products table and a config table keyed by user. SQLiteOpenHelper calls
 * onCreate only when the file does not yet exist, so the schema below is applied once, to a fresh
 * database.
 */
package app.storage.secure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageDbHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; a higher value makes the framework call onUpgrade on an existing
     * file instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "securestorage.db";
    /**
     * Set by the first TransactionStore constructed and reused by every later one, so all stores
     * share one helper and database file.
     */
    public static StorageDbHelper instance;

    public StorageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // transactions table, transaction products table with their indexes, and config table
        String[] stmts = new String[]{String.format("CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "%s STRING, %s INTEGER, " +
                        "%s STRING, %s BLOB NOT NULL)",
                "transactions",
                "id", "user",
                "record_status",
                "transaction_basketid",
                "data"),
                String.format("CREATE INDEX %s_idx ON %s(%s)",
                        "transaction_idx_basket_id",
                        "transactions",
                        "transaction_basketid"),

                String.format("CREATE INDEX %s_idx ON %s(%s)",
                        "transaction_idx_user",
                        "transactions",
                        "user"),

                String.format("CREATE TABLE %s (" +
                                "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "%s STRING, %s INTEGER, " +
                                "%s STRING NOT NULL, %s STRING NOT NULL, %s BLOB NOT NULL)",
                        "transaction_products",
                        "id",
                        "user",
                        "record_status",
                        "transaction_basketid",
                        "product_id",
                        "data"),
                String.format("CREATE INDEX %s_idx ON %s(%s)",
                        "product_idx_basket_id",
                        "transaction_products",
                        "transaction_basketid"),

                String.format("CREATE INDEX %s_idx ON %s(%s)",
                        "product_idx_user",
                        "transaction_products",
                        "user"),

                String.format("CREATE TABLE %s (" +
                                "%s STRING PRIMARY KEY, %s BLOB NOT NULL)",
                        "config",
                        "user",
                        "data")
        };

        // Statements run in array order, so each table exists before the indexes that refer to it.
        for (String stmt : stmts) {
            db.execSQL(stmt);
        }
    }

    /**
     * The body runs no statements, so a higher DATABASE_VERSION leaves existing tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
