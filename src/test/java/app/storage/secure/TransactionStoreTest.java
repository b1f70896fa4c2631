/*
 * Checks TransactionStoreProxy over the encrypted securestorage.db. Saving fails before the store
 * is opened. A basket saved for one user reads back by basket id and by status. The raw stored
 * blob does not contain the basket id in plain text. A store opened for another user can neither
 * see nor remove the basket. Removing the basket makes it unreadable.
 */
package app.storage.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.roam.model.TransactionBasket;
import app.roam.model.TransactionBasket.TransactionStatus2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The encrypted store of post-auth baskets (securestorage.db) behind TransactionStoreProxy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransactionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesReadsBackAndRemovesEncryptedBasketsPerUser() {
        // The StorageDbHelper singleton is cleared so that open builds a new helper on this test's
        // context.
        StorageDbHelper.instance = null;
        HashMap<String, String> data = new HashMap<>();
        // DFD0 holds the basket id that getByBasketId and removeByBasketId look up; DF24 holds the
        // amount.
        data.put("DFD0", "basket-1");
        data.put("DF24", "12.50");
        TransactionBasket basket = new TransactionBasket(data);
        basket.status = TransactionStatus2.POSTAUTHINFO;

        TransactionStoreProxy store = new TransactionStoreProxy();
        // save returns false until open has supplied a user and password.
        assertFalse(store.save(basket));  // not opened yet
        store.open(context, "clerk", "s3cret");
        assertTrue(store.save(basket));

        TransactionBasket read = store.getByBasketId("basket-1");
        assertEquals("12.50", read.getData().get("DF24"));
        assertEquals(TransactionStatus2.POSTAUTHINFO, read.status);
        assertEquals(1, store.getByStatus(TransactionStatus2.POSTAUTHINFO).size());
        assertEquals(0, store.getByStatus(TransactionStatus2.POSTAUTHREFUND).size());

        // The file is opened read-only, bypassing the proxy, to inspect the stored bytes;
        // ISO-8859-1 turns each byte into one char, so contains checks the raw blob.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("securestorage.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = raw.rawQuery("SELECT data FROM transactions", null);
        assertTrue(row.moveToFirst());
        assertFalse(new String(row.getBlob(0), StandardCharsets.ISO_8859_1).contains("basket-1"));
        row.close();
        raw.close();

        TransactionStoreProxy otherUser = new TransactionStoreProxy();
        // The same password under another user name finds nothing and removes nothing.
        otherUser.open(context, "other", "s3cret");
        assertNull(otherUser.getByBasketId("basket-1"));
        assertFalse(otherUser.removeByBasketId("basket-1"));

        // Removing returns true for the owning user, and the basket cannot be read afterwards.
        assertTrue(store.removeByBasketId("basket-1"));
        assertNull(store.getByBasketId("basket-1"));
    }
}
