/*
 * Passes the tender flow's dependencies to BasePaymentTenderModel, and keeps its own references to
 * the session, device config, amount format, transaction and placeholder. Cash is offered only
 * when the transaction's split flag is set, and that flag is read at the moment of the call.
 */
package app.payment.tender;

import android.content.Context;

import app.data.payment.PaymentTransaction;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.reader.ui.SessionState;

import java.text.DecimalFormat;

public final class TenderFlowPresenter extends BasePaymentTenderModel implements TenderFlowContract {
    public final Placeholder placeholder;

    public final PaymentTransaction transaction;

    public final SessionManager session;

    public final DeviceConfig config;
    public final DecimalFormat amountFormat;

    @Override
    public boolean isCashAllowed() {
        // Reads the field on each call, so a change to the transaction's split flag after
        // construction changes the answer.
        return transaction.split;
    }

    public TenderFlowPresenter(Context context, PaymentTransaction transaction, DecimalFormat df,
                        boolean partialEnabled, boolean canCancelEnabled, SessionManager session,
                        TransactionProcessor processor, TransactionManager2 transactionManager, DeviceConfig config, SessionState sessionState, Placeholder placeholder
    ) {
        // The user's name marks the refunds it stores, and the merchant's location setting decides
        // whether coordinates go with the requests.
        super(context, transaction, df, partialEnabled, canCancelEnabled, processor, transactionManager, sessionState,
                session.userName, session.getMerchantConfig().getCollectGeoLocation().enabled3);
        // These fields are assigned only after the super constructor returns, so they are still
        // null while the base constructor runs.
        this.session = session;
        this.config = config;
        this.amountFormat = df;
        this.transaction = transaction;
        this.placeholder = placeholder;
    }
}
