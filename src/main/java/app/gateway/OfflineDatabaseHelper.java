/*
 * Keeps offline payment data in a local SQLite database of six tables: one settings blob, offline
 * transactions, their attachments, transaction baskets, per-product rows of a basket and per-user
 * merchant profiles. Apart from queryOfflineAttachment, every data method opens the writable
 * database itself and closes it, and any cursor, before returning. queryOfflineAttachment instead
 * leaves its cursor and database open in public fields for the caller to read and close. Blobs
 * read by queryTransaction and queryAttachmentsByType pass through DeviceCipher.xorWithKey, while
 * settings blobs come back as stored.
 */
package app.gateway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.storage.secure.DeviceCipher;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfflineDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Set only by queryOfflineAttachment and overwritten on each call; whoever reads it must close
     * it and then close database, since the helper does not.
     */
    public Cursor lastCursor;
    public SQLiteDatabase database;

    public OfflineDatabaseHelper(Context context, String name)
    {
        // Schema version 1 with the application context, so the helper does not keep a
        // shorter-lived context alive; onUpgrade runs only once this number is raised, and it only
        // logs.
        super(context.getApplicationContext(), name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(String.format("CREATE TABLE %s (%s BLOB)", new Object[] { "download_setting", "data" }));

        String params1 = "";
        params1 = params1 + "CREATE TABLE " + "offline_transaction" + " (";
        params1 = params1 + "offlineTransactionId" + " STRING, ";
        params1 = params1 + "clientTransactionId" + " STRING, ";
        params1 = params1 + "data" + " BLOB, ";
        // offlineTransactionId is the key, so a second row with the same ID is rejected; columns
        // typed STRING get numeric affinity in SQLite, so digit-only IDs may be stored as numbers.
        params1 = params1 + "PRIMARY KEY" + "(" + "offlineTransactionId" + ")";
        params1 = params1 + ")";
        database.execSQL(params1);

        String params2 = "";
        params2 += "CREATE TABLE " + "offline_Attachment" + " (";
        // INTEGER PRIMARY KEY aliases the rowid, so ids are assigned when inserts omit them; these
        // are the ids deleteAttachments matches.
        params2 += "id" + " INTEGER PRIMARY KEY, ";
        params2 += "offlineTransactionId" + " STRING, ";
        params2 += "type" + " STRING, ";
        params2 += "data" + " BLOB";
        params2 += ")";

        database.execSQL(params2);

        String temp = "";
        temp = temp + "CREATE TABLE transactions (";
        temp = temp + "sendReady" + " INTEGER, ";
        temp = temp + "transactionBasketId" + " STRING PRIMARY KEY, ";
        temp = temp + "data" + " BLOB NOT NULL";
        temp = temp + ")";
        database.execSQL(temp);

        String params5;
        params5 = "";
        params5 += "CREATE TABLE " + "transaction_productInfo" + " (";
        params5 += "sendReady" + " INTEGER, ";
        params5 += "id" + " INTEGER PRIMARY KEY, ";
        params5 += "transactionBasketId" + " STRING NOT NULL, ";
        params5 += "product_id" + " STRING NOT NULL, ";
        params5 += "data" + " BLOB NOT NULL, ";
        // One row per product within a basket: inserting the same transactionBasketId and
        // product_id pair again fails the UNIQUE constraint.
        params5 += "UNIQUE" + " (" + "transactionBasketId" + ", " + "product_id" + ")";
        params5 += ")";
        database.execSQL(params5);

        String temp2 = "";
        temp2 = temp2 + "CREATE TABLE configuration (";
        temp2 = temp2 + "username STRING PRIMARY KEY, ";
        temp2 = temp2 + "merchantprofile BLOB NOT NULL";
        temp2 = temp2 + ")";

        database.execSQL(temp2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        GatewayUtils.logDebug("DatabaseOnUpgrade", oldVersion + " , " + newVersion);
    }

    public int countOfflineTransactions()
    {
        SQLiteDatabase database = getWritableDatabase();
        // COUNT(*) yields exactly one row, so moving to the first row and reading column 0 gives 0
        // for an empty table.
        String query = String.format("SELECT COUNT(*) FROM %s ", new Object[] { "offline_transaction" });
        Cursor cursor = database.rawQuery(query, null);
        GatewayUtils.logDebug("test", "Cursor count : " + cursor.getCount());
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        database.close();
        return count;
    }

    public int countAttachments(String transactionId, String type)
    {
        SQLiteDatabase database = getWritableDatabase();
        // Filters when either argument is non-null; String.valueOf turns a null into the text
        // "null", so countAttachments("T1", null) looks for type = 'null', not any type.
        String query = transactionId == null && type == null ? String.format("SELECT * FROM %s", new Object[] { "offline_Attachment" }) : String.format("SELECT * FROM %s where %s = ? and %s = ?", new Object[] { "offline_Attachment", "offlineTransactionId", "type" });
        String[] args = transactionId == null && type == null ? null : new String[] { String.valueOf(transactionId), String.valueOf(type) };
        Cursor cursor = database.rawQuery(query, args);
        cursor.moveToFirst();
        GatewayUtils.logDebug("queryTypeCount", "Cursor count : " + cursor.getCount());
        // The count comes from fetching every matching row rather than from COUNT(*).
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    public byte[] queryTransaction(String offlineTransactionId, String clientTransactionId)
    {
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        // offlineTransactionId wins when both are given; clientTransactionId is used only when it
        // is null. Only the first matching row is read, and null is returned when none match.
        String query = offlineTransactionId == null ? String.format("SELECT * FROM %s WHERE %s = ?", new Object[] { "offline_transaction", "clientTransactionId" }) : String.format("SELECT * FROM %s WHERE %s = ?", new Object[] { "offline_transaction", "offlineTransactionId" });
        String[] args = new String[] { String.valueOf(offlineTransactionId == null ? clientTransactionId : offlineTransactionId) };
        cursor = database.rawQuery(query, args);
        byte[] blob = null;
        if (cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            blob = DeviceCipher.xorWithKey(cursor.getBlob(cursor.getColumnIndex("data")));
        }
        cursor.close();
        database.close();
        return blob;
    }

    public byte[][] queryAttachmentsByType(String offlineTransactionId, String type)
    {
        SQLiteDatabase database = getWritableDatabase();
        String query = String.format("SELECT %s FROM %s WHERE %s = ? and %s = ?", new Object[] { "data", "offline_Attachment", "offlineTransactionId", "type" });
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(offlineTransactionId), String.valueOf(type) });
        GatewayUtils.logDebug("queryOfflineAttachmentByType", query + " \n " + "Cursor count : " + cursor.getCount());
        byte[][] dataArr = null;
        if (cursor.moveToFirst())
        {
            // Sized from the row count so each row fills one slot in cursor order; with no rows
            // the method returns null, not an empty array.
            dataArr = new byte[cursor.getCount()][];
            int index = 0;
            do
            {
                dataArr[(index++)] = DeviceCipher.xorWithKey(cursor.getBlob(cursor.getColumnIndex("data")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return dataArr;
    }

    public int deleteAttachments(String offlineTransactionId, List<String> idList)
    {
        SQLiteDatabase database = getWritableDatabase();
        int res = -1;
        // A null list deletes every attachment of the transaction; otherwise offlineTransactionId
        // is ignored and rows are chosen by id alone.
        if (idList == null)
        {
            res = database.delete("offline_Attachment", String.format("%s = ?", new Object[] { "offlineTransactionId" }), new String[] { String.valueOf(offlineTransactionId) });
        }
        else
        {
            String query = "";
            query = query + "id" + " IN (";
            String[] args = new String[idList.size()];
            int index = 0;
            for (Iterator i = idList.iterator(); i.hasNext();)
            {
                String element = (String)i.next();
                args[index++] = String.valueOf(element);
                query = query + "?";

                // Closes the list after the last placeholder: ids "4", "9", "12" give id IN
                // (?,?,?) with those three values bound in order.
                query = query + (i.hasNext() ? "," : ")");
            }
            res = database.delete("offline_Attachment", query, args);
        }
        database.close();
        return res;
    }

    public Cursor queryOfflineAttachment(String offlineTransactionId)
    {
        this.database = getWritableDatabase();
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", new Object[] { "id , type, data", "offline_Attachment", "offlineTransactionId" });
        this.lastCursor = this.database.rawQuery(query, new String[] { String.valueOf(offlineTransactionId) });
        GatewayUtils.logDebug("queryOfflineAttachment", "Cursor count : " + this.lastCursor.getCount() + " , " + query);
        // Positioned on the first row when there is one, so callers read it before calling
        // moveToNext; data comes back as stored, without xorWithKey.
        if (this.lastCursor.getCount() != 0) {
            this.lastCursor.moveToFirst();
        }
        return this.lastCursor;
    }

    public void saveDownloadSettings(RecoveryListener recoverylistener, String transBasketId, Map<String, String> map)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Clears every earlier settings row, so the table keeps only the blob inserted below; the
        // delete and the insert each open the database separately.
        int deleteCount = db.delete("download_setting", null, null);
        db.close();
        if (deleteCount < 0)
        {
            return;
        }
        QueryParams queryParam = new QueryParams();
        queryParam.put("DF80", map.get("DF80"));
        queryParam.put("DF81", map.get("DF81"));
        queryParam.put("DF83", map.get("DF83"));
        queryParam.put("DF82", map.get("DF82"));

        // Built from the basket ID and ten random digits, then added under DF12 next to the four
        // entries copied from map.
        String offlineTransId = RecoveryListener.offlineTransactionId(transBasketId, RecoveryListener.randomDigits(10));

        queryParam.put("DF12",offlineTransId);
        // The query string bytes are sealed by the listener before storage, and querySettingsBlob
        // returns them still sealed.
        saveSettingsBlob(recoverylistener.seal(queryParam.toQueryString().getBytes()));
    }

    public void saveSettingsBlob(byte[] data)
    {
        ContentValues cv = new ContentValues();
        cv.put("data", data);

        SQLiteDatabase db = getWritableDatabase();
        // Stores data as given, adding one row per call; saveDownloadSettings empties the table
        // first.
        db.insert("download_setting" , null, cv);

        db.close();
    }

    public byte[] querySettingsBlob(String query)
    {
        SQLiteDatabase database = getWritableDatabase();
        // The caller supplies the whole SQL text, which must select a column named data; only the
        // first row is read and null is returned when there are none.
        Cursor cursor = database.rawQuery(query, null);
        byte[] output = null;
        if (cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            output = cursor.getBlob(cursor.getColumnIndex("data"));
        }
        cursor.close();
        database.close();
        return output;
    }
}
