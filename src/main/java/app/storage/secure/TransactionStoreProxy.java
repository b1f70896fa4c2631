/*
 * Implements ReaderHandle by passing each call to a TransactionStore that is created on the first
 * open. Until then each method falls back: writes return false, a single lookup returns null,
 * status queries return an empty list and close does nothing.
 */
package app.storage.secure;

import android.content.Context;

import payment.device.ReaderHandle;
import app.roam.model.TransactionBasket;
import app.roam.model.TransactionBasket.TransactionStatus2;

import java.util.ArrayList;
import java.util.List;

public final class TransactionStoreProxy implements ReaderHandle {

    public TransactionStore store;

    @Override
    public boolean save(TransactionBasket basket) {
        return this.store != null && this.store.insert(basket);
    }

    @Override
    public boolean removeByBasketId(String uuid) {
        // Success means exactly one row was deleted; zero matching rows or several both give
        // false.
        return this.store != null && this.store.deleteByBasketId(uuid) == 1;
    }

    @Override
    public TransactionBasket getByBasketId(String basketId) {
        return this.store == null ? null : this.store.getByBasketId(basketId);
    }

    @Override
    public List<TransactionBasket> getByStatus(TransactionStatus2 status) {
        return this.store == null ? new ArrayList<TransactionBasket>() :
                this.store.getByStatus(status);
    }

    @Override
    public void close() {
        if (this.store != null) {
            this.store.close2();
        }
    }

    @Override
    public void open(Context context, String user, String secret) {
        // The store is built once and then reused, so reopening with another user only replaces
        // the user and cipher.
        if (this.store == null) { this.store = new TransactionStore(context); }
        this.store.open(user, secret);
    }

    @Override
    public boolean update(TransactionBasket basket) {
        return this.store != null && this.store.update(basket);
    }
}
