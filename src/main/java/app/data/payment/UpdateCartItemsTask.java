/*
 * Background task that writes one amount into the tipAmount of the stored record behind each of
 * the transaction's cart products. It then recalculates the transaction's totals and notifies
 * refresh listeners on the main thread. Products are matched to records by parsing their
 * unitOfMeasure as a long id.
 */
package app.data.payment;

import android.content.ContentResolver;
import android.os.AsyncTask;

import app.roam.model.CartRecord;
import app.roam.model.ProductItem;
import app.roam.model.ProductListLoader;
import app.roam.model.ProductRepository;
import app.roam.model.TransactionRequest;

import java.math.BigDecimal;
import java.util.List;

public class UpdateCartItemsTask extends AsyncTask<Void, Void, Void> {
    public final PaymentTransaction transaction;
    public final ProductListLoader cart;
    public final ContentResolver resolver;
    public final ProductRepository store;
    public final BigDecimal amount;

    @Override
    protected Void doInBackground(Void... params) {
        final CartRecord argRecord = new CartRecord(cart, transaction.cartId);
        // A null cart or an empty product list skips the updates but still recalculates.
        final List<ProductItem> items = (cart == null) ? null : cart.loadProducts(resolver, argRecord.recordId);
        if (!(items == null || items.isEmpty())) {
            for (final ProductItem item : items) {
                // unitOfMeasure must hold a numeric id, or parseLong throws.
                final long argId = Long.parseLong(item.unitOfMeasure);
                final TransactionRequest record = (store == null) ? null : store.findRecordById(argId);

                // Items whose record cannot be found, or with no repository, are skipped.
                if (record == null) {
                    continue;
                }
                // Every matched record receives the same amount.
                record.tipAmount = amount;
                store.update(record);
            }
        }
        // Runs only after every record update has been written.
        transaction.result = PaymentTransaction.runPayment(resolver, cart, transaction.cartId, transaction.session, transaction.reader, transaction.terminalConfig);
        return null;
    }

    @Override
    protected void onPostExecute(Void argVoid) {
        transaction.notifyListeners();
    }

    public UpdateCartItemsTask(PaymentTransaction argOrder, ProductListLoader argSet, ContentResolver argCR, ProductRepository argRepository, BigDecimal argValue) {
        transaction = argOrder;
        cart = argSet;
        resolver = argCR;
        store = argRepository;
        amount = argValue;
    }
}
