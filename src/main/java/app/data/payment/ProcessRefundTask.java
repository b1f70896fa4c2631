/*
 * Background task with the same flow as the payment task: totals are recomputed off the main
 * thread into transaction.result, then refresh listeners run in onPostExecute.
 */
package app.data.payment;

import android.content.ContentResolver;
import android.os.AsyncTask;

import app.roam.model.ProductListLoader;
import app.settings.flags.variant.AmountFlags;

public class ProcessRefundTask extends AsyncTask<Void, Void, Void> {
    public final PaymentTransaction transaction;
    public final ContentResolver resolver;
    public final ProductListLoader settings;
    public final AmountFlags reader;

    @Override
    protected Void doInBackground(Void... params) {
        // Uses this task's reader in place of transaction.reader, together with the transaction's
        // own terminalConfig.
        transaction.result = PaymentTransaction.runPayment(resolver, settings, transaction.cartId, transaction.session, reader, transaction.terminalConfig);
        return null;
    }

    @Override
    protected void onPostExecute(Void argVoid) {
        transaction.notifyListeners();
    }

    public ProcessRefundTask(PaymentTransaction transaction, ContentResolver argCR, ProductListLoader argSet, AmountFlags argReader) {
        this.transaction = transaction;
        resolver = argCR;
        settings = argSet;
        reader = argReader;
    }
}
