/*
 * Saves, finds and deletes TransactionBasket objects for one user at a time, each kept as a
 * serialized, ciphered blob in the transactions table. open sets the hashed user key and the
 * cipher. store, deleteByBasketId and queryTransactions check both and throw IllegalStateException
 * before open or after close2. Writes go through Java serialization, then cipher.encryptSha256,
 * then DeviceCipher.xorWithKey, and reads undo these steps in reverse order.
 */
package app.storage.secure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import app.roam.model.TransactionBasket;
import app.money.imaging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TransactionStore {
    public DeviceCipher cipher;
    /**
     * Hashed user name set by open; this value goes into the user column and every WHERE clause,
     * so each user sees only their own rows.
     */
    public String user;
    public final StorageDbHelper dbHelper;
    public Context context;

    public TransactionStore(Context context) {
        if (StorageDbHelper.instance == null) {
            StorageDbHelper.instance = new StorageDbHelper(context.getApplicationContext());
        }
        dbHelper = StorageDbHelper.instance;
        this.context = context;
    }

    /**
     * isNew chooses insert or update. An insert succeeds when SQLite returns a row id other than
     * -1. An update succeeds when at least one row matching the basket id and user changes. Any
     * serialization or cipher exception is logged and returns false.
     */
    public final synchronized boolean store(TransactionBasket basket, boolean isNew) {
        if (user == null || cipher == null) {
            throw new IllegalStateException("User has not been initialized.");
        }

        boolean retval = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(basket);
            byte[] objBytes = bos.toByteArray();
            ContentValues cv = new ContentValues();
            cv.put("transaction_basketid", basket.getBasketId());
            // The enum ordinal is stored, so reordering the TransactionStatus2 constants would
            // change which stored rows getByStatus matches.
            cv.put("record_status", basket.status.ordinal());
            cv.put("user", user);
            // Encrypt first, then apply the XOR step; queryTransactions reverses this, XOR first
            // and then decrypt.
            cv.put("data", DeviceCipher.xorWithKey(cipher.encryptSha256(objBytes)));
            if (isNew) {
                if (db.insert("transactions", null, cv) != -1) {
                    retval = true;
                }
            } else {
                if (db.update("transactions", cv,
                        "transaction_basketid = ? AND user=?", new String[]{basket.getBasketId(), user}) > 0) {
                    retval = true;
                }
            }
        } catch (IOException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | NoSuchPaddingException |
                NoSuchAlgorithmException | InvalidKeyException e) {
            Logger.logException("e", e);
        } finally {
            try {
                bos.close();
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                Logger.logException("e", e);
            }
            // The database is closed after each store call, so the next call reopens it through
            // the shared helper.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return retval;
    }

    public synchronized boolean insert(TransactionBasket basket) {
        return this.store(basket, true);
    }

    public synchronized boolean update(TransactionBasket basket) {
        return this.store(basket, false);
    }

    /**
     * Returns the number of rows removed for this basket id and user, 0 when none match; this
     * method leaves the database open.
     */
    public synchronized int deleteByBasketId(String basketId) {
        if (user == null || cipher == null) {
            throw new IllegalStateException("User has not been initialized.");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("transactions",
                "transaction_basketid = ? AND user =?",
                new String[]{basketId, user});
    }

    /**
     * A null id returns null without querying; when several rows share the id, the first row
     * returned is used.
     */
    public synchronized TransactionBasket getByBasketId(String basketId) {
        if (basketId == null) {
            return null;
        }

        List<TransactionBasket> result = this.queryTransactions(basketId, null);
        if (result.size() > 0) {
            return result.get(0);
        }

        return null;
    }

    /**
     * A null status adds no status condition, so every basket of the current user is returned.
     */
    public synchronized List<TransactionBasket> getByStatus(TransactionBasket.TransactionStatus2 status) {
        return this.queryTransactions(null, status);
    }

    /**
     * Builds a WHERE clause from the user plus any non-null filters and decodes every matching
     * data blob. On an exception the loop stops and the baskets read so far are returned, so the
     * list may be only partly filled.
     */
    public final synchronized List<TransactionBasket> queryTransactions(String basketId, TransactionBasket.TransactionStatus2 status) {
        if (user == null || cipher == null) {
            throw new IllegalStateException("User has not been initialized.");
        }

        List<TransactionBasket> transactions = new ArrayList<>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        ArrayList<String> params = new ArrayList<>();
        builder.setTables("transactions");
        // Values go into params in the same order as the ? markers; with both filters set that is
        // user, basketId, then the status ordinal as a string.
        builder.appendWhere("user=?");
        params.add(user);
        if (basketId != null) {
            builder.appendWhere("AND transaction_basketid=?");
            params.add(basketId);
        }
        if (status != null) {
            builder.appendWhere("AND record_status=?");
            params.add(String.valueOf(status.ordinal()));
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();


        Cursor cur = null;
        ObjectInputStream ois = null;
        ByteArrayInputStream bis = null;

        try {
            cur = builder.query(db, new String[]{
                            "data",
                    },
                    null,
                    params.toArray(new String[params.size()]),
                    null,
                    null,
                    null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    byte[] dataBytes = cur.getBlob(cur.getColumnIndex("data"));
                    if (dataBytes == null) {
                        // In a do-while, continue jumps to the moveToNext check, so a null blob
                        // skips only that row.
                        continue;
                    }
                    byte[] decData = DeviceCipher.xorWithKey(dataBytes);
                    byte[] decrypted = cipher.decryptSha256(decData);
                    bis = new ByteArrayInputStream(decrypted);
                    ois = new ObjectInputStream(bis);
                    TransactionBasket basket = (TransactionBasket) ois.readObject();
                    transactions.add(basket);
                } while (cur.moveToNext());
            }
        } catch (InvalidKeyException | ClassNotFoundException | IOException |
                BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | NoSuchPaddingException |
                NoSuchAlgorithmException e) {
            Logger.logException("e", e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                Logger.logException("e", e);
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return transactions;
    }

    // lifecycle

    public void open(String user, String secret) {
        // The hashed name is kept for SQL matching, while the cipher receives the raw user name
        // and the secret.
        this.user = ShopDatabase.hashKey(user);
        this.cipher = new DeviceCipher(this.context, user, secret, null);
    }

    /**
     * Clears user and cipher, so later reads and writes throw until open is called again, and
     * closes the shared helper's database.
     */
    public void close2() {
        this.user = null;
        this.cipher = null;
        SQLiteOpenHelper dbHelper = this.dbHelper;
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}
