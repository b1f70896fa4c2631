/*
 * Tender model for a cash sale. It passes the rest of its arguments to BasePaymentTenderModel and
 * keeps the context, transaction processor and product loader. CashPaymentPresenter uses these for
 * resources, for sending the cash sale and for loading cart items into the request.
 */
package app.payment.tender;

import android.content.Context;

import app.data.payment.PaymentTransaction;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.reader.ui.SessionState;
import app.roam.model.ProductListLoader;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class CashPaymentModel extends BasePaymentTenderModel implements CashAmountSource {
    public final ProductListLoader productListLoader;
    public final TransactionProcessor transactionProcessor;
    public final Context context;

    public CashPaymentModel(Context context, PaymentTransaction paymentTransaction, DecimalFormat decimalFormat, boolean cashOnly, boolean useCash, TransactionProcessor transactionProcessor, TransactionManager2 transactionManager2, SessionState sessionState, String str, boolean z, ProductListLoader productListLoader2) {
        super(context, paymentTransaction, decimalFormat, cashOnly, useCash, transactionProcessor, transactionManager2, sessionState, str, z);
        this.context = context;
        this.transactionProcessor = transactionProcessor;
        this.productListLoader = productListLoader2;
    }

    /**
     * The amount due is the transaction's remaining amount, the same value the presenter compares
     * the entered cash against.
     */
    @Override
    public BigDecimal getAmountDue() {
        return this.item.remainingAmount;
    }
}
