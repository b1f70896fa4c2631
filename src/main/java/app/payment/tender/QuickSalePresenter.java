package app.payment.tender;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.allavik.roampayx.library.providers.RoamPayProvider;

import app.data.payment.FieldRule;
import app.device.TransactionData;
import app.storage.secure.ShopDatabase;

import java.math.BigDecimal;

// ---------------------------------------------------------------------------
// QuickSalePresenter — shows the entered sale data and, on confirmation,
// stores it as an ad-hoc quick product plus a cart row, then recomputes the
// processor's totals.
// ---------------------------------------------------------------------------
public final class QuickSalePresenter implements ReceiptContract {

    /**
     * Set by the constructor and read on every call, so it must not be null.
     */
    public ReceiptSettings host;
    public ReviewView view;

    public QuickSalePresenter(ReceiptSettings host) {
        this.host = host;
    }

    @Override
    public void start() {
        final TransactionData data = host.processor.transactionData;

        // Each field pair is shown only when its key value is non-null. Absent data leaves that
        // part of the view untouched.
        if (data.accountNumber != null) {
            view.showCustomRef(data.transactionId, data.accountNumber);
        }
        if (data.expiryDate != null) {
            view.showInvoiceId(data.merchantReference, data.expiryDate);
        }
        if (data.amount != null) {
            String shown = data.amount;
            try {
                // A non-numeric amount cannot be parsed, so the raw string is shown instead of
                // failing.
                shown = host.formatter.format(new BigDecimal(data.amount));
            } catch (Exception ignored) {}
            view.showTotal(data.currencyCode, shown);
        }
        // Action buttons appear only while the data fails checkValid().
        if (!data.checkValid()) {
            view.showActionButtons();
        }
    }

    @Override
    public void stop() {
        // Nothing to unregister — no subscriptions held.
    }

    @Override
    public void attachView(ReviewView v) {
        view = v;
        view.attachPresenter(this);
    }

    @Override
    public void onDone() {
        // The transaction data is cleared before navigating, so the next screen starts from empty
        // fields.
        host.processor.transactionData.clear();
        view.onNextRequested();
    }

    @Override
    public void onRescan() {
        host.processor.transactionData.clear();
        view.onRescanRequested();
    }

    @Override
    public void onNext() {
        // Build an ad-hoc product row priced at the entered amount.
        final String label = host.currencyLabel;
        // A null or non-numeric amount throws here, before anything is inserted.
        final BigDecimal price = new BigDecimal(host.processor.transactionData.amount);
        final BigDecimal taxRate = BigDecimal.ZERO;

        final ContentResolver resolver = host.resolver;
        final Uri productUri = RoamPayProvider.CONTENT_URI_PRODUCT;

        ContentValues cv = new ContentValues();
        cv.put("title", label);
        cv.put("subTitle", (String) null);
        cv.put("price", price.toPlainString());
        cv.put("isTaxable", Boolean.FALSE);
        cv.put("taxRate", taxRate.toPlainString());
        cv.put("itemNumber", (String) null);
        cv.put("newFlag", Boolean.FALSE);
        cv.put("isQuick", Boolean.TRUE);
        cv.put("description", (String) null);
        cv.put("features", (String) null);
        cv.put("imagePath", (String) null);
        cv.put("priceIncludesTax", Boolean.TRUE);

        // The product must be inserted first, because the cart row needs the id taken from its
        // returned Uri.
        final long productId = RoamPayProvider.getIdFromUri(
                resolver.insert(productUri, cv));
        // Exactly one unit of the quick product is added to the current cart.
        resolver.insert(RoamPayProvider.CONTENT_URI_CART,
                ShopDatabase.cartItemValues(host.processor.cartId,
                        productId, 1));

        // Replace the processor's field rule and recompute the totals.
        host.processor.mode = new FieldRule(
                null,
                host.processor.transactionData.expiryDate,
                host.enabled,
                host.processor.transactionData.accountNumber);
        // The cart loader delivers the cart's totals only later: they are taken from the code's
        // amount now (as the loader does for valid data), so the totals include this sale.
        host.processor.startTotalsCalculation(host.resolver, null, null, null);
        host.processor.finalizeTotals();

        view.onNewSaleRequested();
    }
}
