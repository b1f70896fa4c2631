/*
 * Background task that recomputes a transaction's totals with runPayment into transaction.result,
 * then notifies the transaction's refresh listeners from onPostExecute on the main thread.
 */
package app.data.payment;

import android.content.ContentResolver;
import android.os.AsyncTask;

import app.roam.model.ProductListLoader;
import app.settings.flags.variant.TaggedFlags;

public class ProcessPaymentTask extends AsyncTask<Void, Void, Void> {
    public final PaymentTransaction transaction;
    public final ContentResolver resolver;
    public final ProductListLoader settings;
    public final TaggedFlags terminal;

    @Override
    protected Void doInBackground(Void... params) {
        // Takes session and reader from the transaction, but the terminal flags from this task
        // rather than the transaction's terminalConfig.
        transaction.result = PaymentTransaction.runPayment(resolver, settings, transaction.cartId, transaction.session, transaction.reader, terminal);
        return null;
    }

    @Override
    protected void onPostExecute(Void argVoid) {
        transaction.notifyListeners();
    }

    public ProcessPaymentTask(PaymentTransaction transaction, ContentResolver argCR, ProductListLoader argSet, TaggedFlags terminal) {
        this.transaction = transaction;
        resolver = argCR;
        settings = argSet;
        this.terminal = terminal;
    }
}
