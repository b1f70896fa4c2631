/*
 * Per-user SQLite store that keeps terminal configuration and profile state as Java-serialized
 * property blobs, plus a product table and cart rows that link carts to products. Each user gets a
 * separate database file named from a SHA-256 hash of the username through forUser. Configuration
 * and profile state travel as nested maps of ConfigKey ordinal to property id to Serializable. The
 * save methods flatten these maps into one row per property with update-then-insert, and the load
 * methods read rows ordered by type, regroup them and push them back into a TerminalConfig.
 * Products are converted to and from TransactionRequest objects through productValues and
 * productFromCursor.
 */
package app.storage.secure;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Base64;

import app.money.imaging.Logger;
import app.roam.model.TransactionRequest;
import app.state.FlagState;
import app.state.Persistable;
import app.terminal.config.TerminalConfig;
import app.terminal.config.TerminalConfig.ConfigKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper for one user's database file; the database is opened lazily by getReadableDatabase or
 * getWritableDatabase, and the load methods close it when they finish.
 */
@SuppressLint("UseSparseArrays")
public final class ShopDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * new version needs its own step there; a fresh database goes through onCreate instead.
     */
    private static final int DB_VERSION = 5;

    public static final String TAG = ShopDatabase.class.getSimpleName();

    /**
     * The composite key (config type, property id) allows one row per property of each config;
     * writeConfigurationValues relies on it when it updates a matching row before inserting.
     */
    public static final String CREATE_CONFIGURATION_TABLE = String.format("CREATE TABLE %s (%s INTEGER, %s INTEGER, %s BLOB NOT NULL, PRIMARY KEY (%s, %s))",
            ConfigTable.TABLE_NAME, ConfigTable._CONFIG_TYPE, ConfigTable._ID, ConfigTable._VALUE, ConfigTable._CONFIG_TYPE, ConfigTable._ID);

    /**
     * Same layout as the configuration table under different column names; saveProfile and
     * loadProfile use it with the same keying.
     */
    public static final String CREATE_PROFILE_TABLE = String.format("CREATE TABLE %s (%s INTEGER, %s INTEGER, %s BLOB NOT NULL, PRIMARY KEY (%s, %s))",
            ProfileTable.TABLE_NAME, ProfileTable._CONFIG_TYPE, ProfileTable._ID, ProfileTable._VALUE, ProfileTable._CONFIG_TYPE, ProfileTable._ID);

    /**
     * Price and tax rate are TEXT so BigDecimal values round-trip as exact decimal strings; the id
     * autoincrements unless productValues supplies one.
     */
    public static final String CREATE_PRODUCTS_TABLE = String.format(
            "CREATE TABLE %s (" +
                    "%s INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s TEXT NOT NULL," +
                    "%s BOOLEAN NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s BOOLEAN NOT NULL," +
                    "%s TEXT," +
                    "%s BOOLEAN," +
                    "%s BOOLEAN NOT NULL," +
                    "%s TEXT," +
                    "%s TEXT," +
                    "%s TEXT)",
            ProductsTable.TABLE_NAME, ProductsTable._ID, ProductsTable._TITLE, ProductsTable._SUBTITLE,
            ProductsTable._PRICE, ProductsTable._IS_TAXABLE, ProductsTable._TAX_RATE, ProductsTable._INCLUDES_TAX,
            ProductsTable._ITEM_NUMBER, ProductsTable._NEW_ITEM, ProductsTable._IS_QUICK, ProductsTable._DESCRIPTION,
            ProductsTable._FEATURES, ProductsTable._IMAGE);

    /**
     * The table has no key of its own: _id holds the cart id and is shared by every item row of
     * that cart, while productId points at a products row.
     */
    public static final String CREATE_CART_TABLE = String.format("CREATE TABLE %s (" +
            "%s INTEGER NOT NULL, %s INTEGER NOT NULL, %s INTEGER, FOREIGN KEY (%s) REFERENCES %s (%s))",
            CartTable.TABLE_NAME, CartTable._ID, CartTable._QUANTITY, CartTable._PRODUCT_ID, CartTable._PRODUCT_ID,
            ProductsTable.TABLE_NAME, ProductsTable._ID);

    /**
     * Column names of the configuration table; visible within the package, unlike the product and
     * cart names.
     */
    interface ConfigTable {
        String TABLE_NAME = "configuration";
        String _ID = "property_id";
        String _CONFIG_TYPE = "config_type";
        String _VALUE = "property_value";
    }

    /**
     * Column names of the profile table, laid out like ConfigTable.
     */
    interface ProfileTable {
        String TABLE_NAME = "profile";
        String _ID = "profile_property_id";
        String _CONFIG_TYPE = "profile_config_type";
        String _VALUE = "profile_property_value";
    }

    /**
     * Columns of the products table; productValues and productFromCursor map TransactionRequest
     * fields onto these names, which differ from the field names, for example orderId is stored in
     * title and memo in imagePath.
     */
    private interface ProductsTable {
        String TABLE_NAME = "products";
        String _ID = BaseColumns._ID;
        String _TITLE = "title";
        String _SUBTITLE = "subTitle";
        String _PRICE = "price";
        String _IS_TAXABLE = "isTaxable";
        String _TAX_RATE = "taxRate";
        String _INCLUDES_TAX = "priceIncludesTax";
        String _ITEM_NUMBER = "itemNumber";
        String _NEW_ITEM = "newFlag";
        String _IS_QUICK = "isQuick";
        String _DESCRIPTION = "description";
        String _FEATURES = "features";
        String _IMAGE = "imagePath";
    }

    /**
     * Columns of the cart table; _ID here is the cart id, not a row id.
     */
    private interface CartTable {
        String TABLE_NAME = "cart";
        String _ID = BaseColumns._ID;
        String _QUANTITY = "quantity";

        String _PRODUCT_ID = "productId";
    }

    /**
     * Lowercases the key before hashing, so "Alice" and "alice" give the same result; the SHA-256
     * digest is returned Base64 encoded, and if SHA-256 is not available the lowercased key is
     * returned unhashed.
     */
    public static String hashKey(String key) {
        if (key == null) key = null;
        else             key = key.toLowerCase();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(key.getBytes());
            String tmp = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            key = tmp;
        } catch (NoSuchAlgorithmException ignore) {
        }
        return key;
    }

    /**
     * dbFile is the database name passed to SQLiteOpenHelper; nothing is opened or created until a
     * database is first requested.
     */
    public ShopDatabase(Context context, String dbFile) {
        super(context, dbFile, null, DB_VERSION);
    }

    /**
     * Builds the database name from the hashed username, so the file name carries the hash rather
     * than the username itself.
     */
    public static ShopDatabase forUser(Context context, String username) {
        String dbFile = databaseFileName(hashKey(username));
        return new ShopDatabase(context, dbFile);
    }

    /**
     * Turns a string into a file name made of letters, digits, '.', '-', '*', '_' and '%' escapes,
     * prefixed with "userDb_"; returns null only when UTF-8 is unsupported.
     */
    public static String databaseFileName(String userName) {
        String encUserName;
        try {
            encUserName = URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logException(TAG, e);
            return null;
        }

        encUserName = encUserName.replaceAll("[/]", "%2F"); // encode '/'
        // A '+' left by URLEncoder can only stand for a space, so spaces end up as %2B, for
        // example "a b" becomes "a%2Bb".
        encUserName = encUserName.replaceAll("[+]", "%2B"); // encode '+'

        return "userDb_" + encUserName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version 5 schema in one step, so onUpgrade is never run for a new file.
        db.execSQL(CREATE_CONFIGURATION_TABLE);
        db.execSQL(CREATE_PRODUCTS_TABLE);
        db.execSQL(CREATE_CART_TABLE);
        db.execSQL(CREATE_PROFILE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every older version below its threshold, in order; upgrading from 3
        // runs only the cart and profile steps, while upgrading from 1 drops and recreates the
        // configuration table, losing its rows.
        if (oldVersion < 2) { db.execSQL(String.format("DROP TABLE %s", ConfigTable.TABLE_NAME)); db.execSQL(CREATE_CONFIGURATION_TABLE); }
        if (oldVersion < 3) { db.execSQL(CREATE_PRODUCTS_TABLE); }
        if (oldVersion < 4) { db.execSQL(CREATE_CART_TABLE); }
        if (oldVersion < 5) { db.execSQL(CREATE_PROFILE_TABLE); }
    }

    /**
     * Ordering by config type keeps each type's rows contiguous, which the grouping loop in
     * loadConfiguration depends on.
     */
    public static Cursor queryConfiguration(SQLiteDatabase db) {
        return db.query( // all rows, ordered by config type
                ConfigTable.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                ConfigTable._CONFIG_TYPE,
                null);
    }

    /**
     * Reads every stored configuration property, groups them per config type and applies each
     * group to the matching FlagState in emvConfig, creating instances for keys that have none.
     * Returns false only for a null config or no database; rows that fail to deserialize are
     * logged and skipped.
     */
    public boolean loadConfiguration(TerminalConfig emvConfig) {
        if (emvConfig == null)
            return false;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) {
            return false;
        }

        // config type -> (property id -> value)
        Map<Integer, Map<Integer, ? extends Serializable>> configData = new HashMap<Integer, Map<Integer, ? extends Serializable>>();
        Cursor cursor = queryConfiguration(db);
        // lastConfig holds the previous row's type and a new map starts when the type changes;
        // rows with types 0, 0, 3 give two maps, one with two properties under 0 and one with one
        // property under 3.
        int lastConfig = -1;
        Map<Integer, Serializable> configStates = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int config = cursor.getInt(cursor.getColumnIndex(ConfigTable._CONFIG_TYPE));
                if (configStates == null || lastConfig != config) {
                    configStates = new HashMap<Integer, Serializable>();
                    configData.put(config, configStates);
                    lastConfig = config;
                }
                try {
                    // Each blob holds one Java-serialized object as written by
                    // writeConfigurationValues.
                    byte[] valueBuffer = cursor.getBlob(cursor.getColumnIndex(ConfigTable._VALUE));
                    InputStream valueStream = new ByteArrayInputStream(valueBuffer);
                    ObjectInputStream ois = new ObjectInputStream(valueStream);
                    Integer id = cursor.getInt(cursor.getColumnIndex(ConfigTable._ID));
                    Serializable value = (Serializable) ois.readObject();
                    configStates.put(id, value);
                } catch (IOException | ClassNotFoundException e) {
                    Logger.logException(TAG, e);
                }
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // The database is closed here; a later call on this helper opens it again.
        if (db.isOpen()) // clean up
            db.close();

        ConfigKey[] configKeys = ConfigKey.values();

        // Apply the stored values, creating the config instance if missing
        for (Map.Entry<Integer, Map<Integer, ? extends Serializable>> config : configData.entrySet()) {
            Map<Integer, ? extends Serializable> currentValues = config.getValue();
            // The stored config type is used as an index into ConfigKey.values(), matching the
            // ordinal that saveConfiguration writes, so reordering the ConfigKey constants would
            // map stored rows to different keys.
            ConfigKey key = configKeys[config.getKey()];
            // The cast expects a FlagState; saveConfiguration writes rows only for FlagState
            // entries.
            FlagState flagState = (FlagState)emvConfig.configs.get(key);
            if (flagState == null) {
                try {
                    // When no instance can be created, this type's stored values are skipped and
                    // the loop moves to the next type.
                    flagState = key.createConfigInstance();
                } catch (InvalidClassException e) {
                    e.printStackTrace();
                    continue;
                }
                emvConfig.configs.put(key, flagState);
            }

            // Stored values reach only configs that are both enabled and editable; others keep
            // their current state, though a newly created instance is still added to the map.
            if (flagState.enabled && flagState.editable) {
                flagState.applyExtraState(currentValues);
            }
        }

        return true;
    }

    private static Cursor queryProfile(SQLiteDatabase db) {
        return db.query( // all rows, ordered by config type
                ProfileTable.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                ProfileTable._CONFIG_TYPE,
                null);
    }

    /**
     * Works like loadConfiguration on the profile table, but only fills Persistables already
     * present in cardConfig, through fromStateMap and without enabled or editable checks; types
     * with no instance are logged as warnings.
     */
    public boolean loadProfile(TerminalConfig cardConfig) {
        if (cardConfig == null)
            return false;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) {
            return false;
        }

        // config type -> (property id -> value)
        Map<Integer, Map<Integer, ? extends Serializable>> configData = new HashMap<Integer, Map<Integer, ? extends Serializable>>();
        Cursor cursor = queryProfile(db);
        int lastConfig = -1;
        Map<Integer, Serializable> configStates = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int config = cursor.getInt(cursor.getColumnIndex(ProfileTable._CONFIG_TYPE));
                if (configStates == null || lastConfig != config) {
                    configStates = new HashMap<Integer, Serializable>();
                    configData.put(config, configStates);
                    lastConfig = config;
                }
                try {
                    byte[] valueBuffer = cursor.getBlob(cursor.getColumnIndex(ProfileTable._VALUE));
                    InputStream valueStream = new ByteArrayInputStream(valueBuffer);
                    ObjectInputStream ois = new ObjectInputStream(valueStream);
                    // The profile property id becomes the key that fromStateMap receives for this
                    // value.
                    Integer valueIndex = cursor.getInt(cursor.getColumnIndex(ProfileTable._ID));
                    Serializable valueObject = (Serializable) ois.readObject();
                    configStates.put(valueIndex, valueObject);

                    Logger.log(TAG, config + ": put: " + valueIndex + " " + valueObject, Logger.LogLevel.DEBUG);
                } catch (IOException | ClassNotFoundException e) {
                    Logger.logException(TAG, e);
                }
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (db.isOpen()) // clean up
            db.close();

        ConfigKey[] configKeys = ConfigKey.values();

        Logger.log(cardConfig.tag, "Configuration.loadProfileValues", Logger.LogLevel.DEBUG);

        // Apply the stored values to existing configs only
        for (Map.Entry<Integer, Map<Integer, ? extends Serializable>> config : configData.entrySet()) {
            Map<Integer, ? extends Serializable> currentValues = config.getValue();
            ConfigKey key = configKeys[config.getKey()];
            // No instance is created here, unlike loadConfiguration, so stored values for absent
            // keys are dropped.
            Persistable persistable = cardConfig.configs.get(key);
            if (persistable != null) {
                persistable.fromStateMap(currentValues);
            }
            else {
                Logger.log(cardConfig.tag, "Error loading profile for: " + key.name() + " " + config.getKey() + " " + config.getValue(), Logger.LogLevel.WARN);
            }
        }

        return true;
    }

    /**
     * One-column values for updateProduct that set a product's quick flag to 1.
     */
    public static ContentValues quickFlagValues() {
        ContentValues flag = new ContentValues(1);
        flag.put(ProductsTable._IS_QUICK, 1);
        return flag;
    }

    /**
     * Returns null if any argument is negative; a quantity of 0 is accepted and stored as given.
     */
    public static ContentValues cartItemValues(long cartId, long productId, int quantity) {
        if (cartId < 0 || productId < 0 || quantity < 0) return null;
        ContentValues rc = new ContentValues(3);
        rc.put(CartTable._ID, cartId);
        rc.put(CartTable._PRODUCT_ID, productId);
        rc.put(CartTable._QUANTITY, quantity);
        return rc;
    }

    /**
     * A transactionId below 0 leaves _ID out so SQLite assigns the next autoincrement id, while 0
     * or above writes that id. toPlainString keeps amounts out of exponent form, so 1E+3 is stored
     * as "1000".
     */
    public static ContentValues productValues(TransactionRequest product) {
        ContentValues rc = new ContentValues();
        if (product.transactionId >= 0) rc.put(ProductsTable._ID, product.transactionId);
        rc.put(ProductsTable._TITLE, product.orderId);
        rc.put(ProductsTable._SUBTITLE, product.customerName);
        rc.put(ProductsTable._PRICE, product.amount.toPlainString());
        rc.put(ProductsTable._IS_TAXABLE, product.signatureRequired);
        rc.put(ProductsTable._TAX_RATE,  product.tipAmount.toPlainString());
        rc.put(ProductsTable._ITEM_NUMBER, product.productCode);
        rc.put(ProductsTable._NEW_ITEM, product.keyed);
        rc.put(ProductsTable._IS_QUICK, product.offline);
        rc.put(ProductsTable._DESCRIPTION, product.description);
        rc.put(ProductsTable._FEATURES, product.reference);
        rc.put(ProductsTable._IMAGE, product.memo);
        rc.put(ProductsTable._INCLUDES_TAX, product.storeAndForward);
        return rc;
    }

    /**
     * Unordered query; '?' placeholders in whereClause are bound from vars in order.
     */
    public final Cursor queryProducts(String whereClause, String[] vars ) {
        return queryProductsOrdered(whereClause, vars, null);
    }

    /**
     * Returns a cursor over all product columns, or null when no database is available; the caller
     * owns the cursor and closes it.
     */
    public final Cursor queryProductsOrdered(String whereClause, String[] vars, String ordering) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) return null;
        return db.query(
                false,
                ProductsTable.TABLE_NAME,
                /* all fields */ null,
                whereClause,
                vars,
                null,
                null,
                ordering,
                /* no limit */ null
        );
    }

    /**
     * Products whose quick flag is 0, in the given ORDER BY text; null leaves the order
     * unspecified.
     */
    public Cursor queryNonQuickProducts( String ordering ) {
        return queryProductsOrdered(
                String.format("%s=?", ProductsTable._IS_QUICK),
                new String[]{"0"},
                ordering);
    }

    /**
     * Accepts "1" and "true" as true and null, "0" and "false" as false; the comparison is case
     * sensitive, so "TRUE" or any other text throws IllegalArgumentException.
     */
    public static boolean parseBoolean(String boolString) {
        if ("1".equals(boolString) || Boolean.TRUE.toString().equals(boolString)) {
            return true;
        } else if (boolString == null || "0".equals(boolString) || Boolean.FALSE.toString().equals(boolString)) {
            return false;
        } else {
            throw new IllegalArgumentException(boolString + " is not a bool");
        }
    }

    /**
     * Rebuilds a TransactionRequest from the cursor's current row, mirroring productValues;
     * returns null when the cursor is null or not on a row. Null price or tax rate text gives a
     * null amount or tipAmount, and unexpected boolean text throws through parseBoolean.
     */
    public static TransactionRequest productFromCursor(Cursor cursor) {
        TransactionRequest rc = null;
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) return rc;
        int idCol = cursor.getColumnIndex(ProductsTable._ID);
        int titleCol = cursor.getColumnIndex(ProductsTable._TITLE);
        int subtitleCol = cursor.getColumnIndex(ProductsTable._SUBTITLE);
        int priceCol = cursor.getColumnIndex(ProductsTable._PRICE);
        int taxableCol = cursor.getColumnIndex(ProductsTable._IS_TAXABLE);
        int taxRateCol = cursor.getColumnIndex(ProductsTable._TAX_RATE);
        int includesTaxCol = cursor.getColumnIndex(ProductsTable._INCLUDES_TAX);
        int itemNumberCol = cursor.getColumnIndex(ProductsTable._ITEM_NUMBER);
        int newItemCol = cursor.getColumnIndex(ProductsTable._NEW_ITEM);
        int isQuickCol = cursor.getColumnIndex(ProductsTable._IS_QUICK);
        int descriptionCol = cursor.getColumnIndex(ProductsTable._DESCRIPTION);
        int featuresCol = cursor.getColumnIndex(ProductsTable._FEATURES);
        int imagePathCol = cursor.getColumnIndex(ProductsTable._IMAGE);

        String orderId = cursor.getString(titleCol);
        String customerName = cursor.getString(subtitleCol);
        String price = cursor.getString(priceCol);
        BigDecimal amount = (price == null) ? null : new BigDecimal(price);
        boolean isTaxable = parseBoolean(cursor.getString(taxableCol));
        // The price variable is reused for the tax rate text, which becomes tipAmount.
        price = cursor.getString(taxRateCol);
        BigDecimal tipAmount = (price == null) ? null : new BigDecimal(price);
        boolean isIncludesTax = parseBoolean(cursor.getString(includesTaxCol));
        String productCode = cursor.getString(itemNumberCol);
        boolean isKeyed = parseBoolean(cursor.getString(newItemCol));
        boolean isQuick = parseBoolean(cursor.getString(isQuickCol));
        String description = cursor.getString(descriptionCol);
        String reference = cursor.getString(featuresCol);
        String memo = cursor.getString(imagePathCol);
        rc = new TransactionRequest(
                orderId,
                customerName,
                amount,
                isTaxable,
                tipAmount,
                productCode,
                isKeyed,
                isQuick,
                description,
                reference,
                memo,
                isIncludesTax
        );
        // The row id is set after construction because the constructor does not take it.
        rc.transactionId = cursor.getInt(idCol);
        return rc;
    }

    /**
     * Returns the new row id, or -1 when no database is available, the values are empty or the
     * insert fails.
     */
    public long insertProduct(ContentValues newItem) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null ||
                newItem.size() == 0) return -1;
        return db.insert(ProductsTable.TABLE_NAME, null, newItem);
    }

    /**
     * Returns the number of rows changed; 0 when no database is available, the columns are empty
     * or the id is negative.
     */
    public int updateProduct(long productId, ContentValues columns) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null ||
                columns.size() == 0 ||
                productId < 0) return 0;
        int n = db.update(ProductsTable.TABLE_NAME,
                columns,
                String.format(Locale.US, "%s=?", ProductsTable._ID),
                new String[]{Long.toString(productId)});
        return n;
    }

    // Cart items joined with their products
    public Cursor queryCartItems(long cartId) {
        // The LEFT JOIN keeps cart rows whose product is missing, with null product columns; a
        // negative cartId returns null without querying.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null || cartId < 0) return null;
        // The aliases c and p let the select list and filter name columns without ambiguity, since
        // both tables have an _id column.
        String cartTable = String.format(Locale.US, "%s as c", CartTable.TABLE_NAME);
        String prodTable = String.format(Locale.US, "%s as p", ProductsTable.TABLE_NAME);
        String joinStr = String.format(Locale.US, "%s LEFT JOIN %s on p.%s=c.%s",
                cartTable,
                prodTable,
                ProductsTable._ID,
                CartTable._PRODUCT_ID);
        return db.query(
                false,
                joinStr,
                new String[]{"c._id",
                        "p." + ProductsTable._TITLE,
                        "p." + ProductsTable._SUBTITLE,
                        "p." + ProductsTable._PRICE,
                        "p." + ProductsTable._IS_TAXABLE,
                        "p." + ProductsTable._TAX_RATE,
                        "p." + ProductsTable._INCLUDES_TAX,
                        "p." + ProductsTable._ITEM_NUMBER,
                        "p." + ProductsTable._NEW_ITEM,
                        "p." + ProductsTable._IS_QUICK,
                        "p." + ProductsTable._DESCRIPTION,
                        "p." + ProductsTable._FEATURES,
                        "p." + ProductsTable._IMAGE,
                        "c." + CartTable._QUANTITY,
                        "c." + CartTable._PRODUCT_ID },
                String.format(Locale.US, "c.%s=?", CartTable._ID),
                new String[]{Long.toString(cartId)},
                null,
                null,
                null,
                null
        );
    }

    /**
     * Changes only rows matching both the cart id and the product id; returns the number changed,
     * or 0 when any input is rejected.
     */
    final public int updateCartItem(long cartId, long productId, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null ||
                values == null || values.size() == 0 ||
                cartId < 0 ||
                productId < 0) return 0;
        String whereClause = String.format(Locale.US, "%s=? AND %s=?", CartTable._ID , CartTable._PRODUCT_ID);
        String[] whereArgs = new String[]{Long.toString(cartId), Long.toString(productId)};
        int rc = db.update(CartTable.TABLE_NAME, values, whereClause, whereArgs);
        return rc;
    }

    /**
     * Returns the number of rows deleted, or 0 when no database is available or cartId is
     * negative.
     */
    final public int removeCartItem(long cartId, long productId) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null ||
                cartId < 0) return 0;
        String whereClause = String.format(Locale.US, "%s=?", CartTable._ID);
        String[] whereArgs = {Long.toString(cartId)};
        // With a negative productId the product filter is left off, so removeCartItem(7, -1)
        // deletes every item of cart 7.
        if (productId >= 0) {
            whereClause = whereClause
                    + String.format(Locale.US, " AND %s=?", CartTable._PRODUCT_ID);

            whereArgs = new String[]{Long.toString(cartId), Long.toString(productId)};
        }
        int rc = db.delete(CartTable.TABLE_NAME, whereClause, whereArgs);
        return rc;
    }

    /**
     * Collects the editable FlagState entries, keyed by ConfigKey ordinal with their
     * extraStateMap, and writes them through writeConfigurationValues; other entries are left out
     * and their stored rows stay as they are.
     */
    final public boolean saveConfiguration(TerminalConfig c) {
        if (c == null) return false;
        List<AbstractMap.SimpleEntry<ConfigKey, Persistable>> configEntries = new ArrayList<>();
        for (Map.Entry<ConfigKey, Persistable> kv : c.configs.entrySet()) {
            if (kv.getValue() instanceof FlagState)
                configEntries.add(new AbstractMap.SimpleEntry<>(kv.getKey(), kv.getValue()));
        }

        Map<Integer, Map<Integer, ? extends Serializable>> stateData = new HashMap<Integer, Map<Integer, ? extends Serializable>>();
        for (AbstractMap.SimpleEntry<ConfigKey, Persistable> kv : configEntries) {
            FlagState config = (FlagState) kv.getValue();
            if (config.editable) {
                stateData.put(kv.getKey().ordinal(), config.extraStateMap());
            }
        }
        return writeConfigurationValues(stateData);
    }

    /**
     * Writes the toStateMap of every config in profileConfig to the profile table, one row per
     * property under its ConfigKey ordinal; returns false only for a null config or no database.
     */
    final public boolean saveProfile(TerminalConfig profileConfig) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null || profileConfig == null) return false;

        List<Map.Entry<ConfigKey, Persistable>> configEntries = new ArrayList<>();
        for (Map.Entry<ConfigKey, Persistable> kv : profileConfig.configs.entrySet()) {
            configEntries.add(kv);
        }

        Map<Integer, Map<Integer, ? extends Serializable>> stateData = new HashMap<Integer, Map<Integer, ? extends Serializable>>();
        for (Map.Entry<ConfigKey, Persistable> kv : configEntries) {
            Persistable config = kv.getValue();
            Map<Integer, ? extends Serializable> stateMap = config.toStateMap();
            stateData.put(kv.getKey().ordinal(), stateMap);
        }

        for (Map.Entry<Integer, Map<Integer, ? extends Serializable>> shopType : stateData.entrySet()) {
            Map<Integer, ? extends Serializable> stateMap = shopType.getValue();
            // A null state map skips the type, leaving its earlier rows in place.
            if (stateMap == null) {
                continue;
            }
            for (Map.Entry<Integer, ? extends Serializable> stateEntry : stateMap.entrySet()) {
                ContentValues values = new ContentValues();
                Integer configType = shopType.getKey();
                values.put(ProfileTable._CONFIG_TYPE, configType);
                Integer configProperty = stateEntry.getKey();
                values.put(ProfileTable._ID, configProperty);

                ByteArrayOutputStream valueByteStream = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(valueByteStream);
                    oos.writeObject(stateEntry.getValue());
                    values.put(ProfileTable._VALUE, valueByteStream.toByteArray());
                    // Update first and insert only when no row matched, so a property keeps a
                    // single row under the composite primary key.
                    if (db.update(
                            ProfileTable.TABLE_NAME,
                            values,
                            ProfileTable._CONFIG_TYPE + "=? AND " + ProfileTable._ID + "=?",
                            new String[]{configType.toString(),
                                    configProperty.toString()
                            }) == 0) {
                        db.insert(ProfileTable.TABLE_NAME, null, values);
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                } finally {
                    // Both streams are closed on every path; close failures are only logged.
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            // not much to do with this one
                            Logger.logException(TAG, e);
                        }
                    }

                    try {
                        valueByteStream.close();
                    } catch (IOException e) {
                        // not much to do with this one
                        Logger.logException(TAG, e);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rows are only updated or inserted, never deleted, so properties absent from configData keep
     * their stored values; returns false only when no database is available.
     */
    public final boolean writeConfigurationValues(Map<Integer, Map<Integer, ? extends Serializable>> configData) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) {
            return false;
        }

        // Iterate over the configuration data and update (or add new rows)
        for (Map.Entry<Integer, Map<Integer, ? extends Serializable>> shopType : configData.entrySet()) {
            Map<Integer, ? extends Serializable> stateMap = shopType.getValue();
            // A null map for a type writes nothing for that type.
            if (stateMap == null)
                continue;
            for (Map.Entry<Integer, ? extends Serializable> stateEntry : stateMap.entrySet()) {
                ContentValues values = new ContentValues();
                Integer configType = shopType.getKey();
                values.put(ConfigTable._CONFIG_TYPE, configType);
                Integer configProperty = stateEntry.getKey();
                values.put(ConfigTable._ID, configProperty);

                ByteArrayOutputStream valueByteStream = new ByteArrayOutputStream();
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(valueByteStream);
                    oos.writeObject(stateEntry.getValue());
                    values.put(ConfigTable._VALUE, valueByteStream.toByteArray());
                    // Update first and insert only when no row matched; for example a map {2: {5:
                    // value}} updates the row with config type 2 and property id 5, or adds it.
                    if (db.update(
                            ConfigTable.TABLE_NAME,
                            values,
                            ConfigTable._CONFIG_TYPE + "=? AND " + ConfigTable._ID + "=?",
                            new String[]{configType.toString(),
                                    configProperty.toString()
                            }) == 0) {
                        db.insert(ConfigTable.TABLE_NAME, null, values);
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            // not much to do with this one
                            Logger.logException(TAG, e);
                        }
                    }

                    try {
                        valueByteStream.close();
                    } catch (IOException e) {
                        // not much to do with this one
                        Logger.logException(TAG, e);
                    }
                }
            }
        }
        // True whenever a database was available, even if some properties failed to be written.
        return true;
    }
}
