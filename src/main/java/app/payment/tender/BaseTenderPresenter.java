package app.payment.tender;

import android.content.Context;

import app.data.payment.PaymentTransaction;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.payment2.IngenicoReaderAdapter;
import app.reader.ui.SessionState;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import payment.callback.DialogCallback;

import java.text.DecimalFormat;

/**
 * Model of a card-type tender: the tender model with the merchant's session and the reader. The
 * user's name marks the refunds it stores; coordinates go with its requests when the merchant
 * collects the location.
 */
public abstract class BaseTenderPresenter extends BasePaymentTenderModel implements PaymentActionListener {
    public final SessionManager session;
    public final DeviceConfig config;

    public BaseTenderPresenter(Context context, PaymentTransaction transaction, DecimalFormat format, boolean cashOnly,
                               boolean partialAuth, SessionManager session, DeviceConfig config, TransactionProcessor processor,
                               TransactionManager2 manager, SessionState state) {
        super(context, transaction, format, cashOnly, partialAuth, processor, manager, state, session.userName,
                session.getMerchantConfig().getCollectGeoLocation().enabled3);
        this.session = session;
        this.config = config;
    }

    /** A card payment that went through is signed when the merchant captures signatures. */
    public boolean isSignatureNeeded() {
        return session.getMerchantConfig().getSignatureCapture().enabled6 && TenderType2.isCardBased(transaction.lastStatus)
                && transaction.settledAmount.signum() > 0;
    }

    /** The sale's reply goes to the callback. */
    public void startSale(DialogCallback<String, String> callback) {
        storage.registerEventHandler(ServerRequest.Sale, callback);
    }

    /** The payment SDK is working on a transaction. */
    public boolean isBusy() {
        return storage.processor.active;
    }

    /** The picture of the connected reader's model, as the card entry screens show it; 0 for none. */
    public int getMaxAmount() {
        IngenicoReaderAdapter reader = (IngenicoReaderAdapter) config.deviceManager;
        Integer picture = reader.getCardEntryDisconnectedCode(reader.deviceType);
        return picture == null ? 0 : picture;
    }

    public void cancelSale() {
        storage.unregisterEventHandler(ServerRequest.Sale);
    }

    /** Card sales go to the gateway; an offline session doesn't take them here. */
    public boolean isOnlineMode() {
        return !session.offlineLogin;
    }

    @Override
    public void onCancel() {
        storage.abortTransactionWithCardReader();
    }
}
