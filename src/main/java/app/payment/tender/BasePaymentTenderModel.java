/*
 * Holds one sale and the collaborators needed to finish it, and answers amount and state questions
 * about it for the tender presenters. The amount getters read the remaining, settled and final
 * amounts from the inherited item and format them with the inherited formatter. Authorization
 * results are written into that item, either as typed arguments or as a tag-keyed map.
 * voidOrRefundNextPartialAuth reverses the first line item. A lazily created location helper is
 * started and released in pairs.
 */
package app.payment.tender;

import android.content.Context;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.device.LocationHelper;
import app.money.imaging.Logger;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.reader.ui.SessionState;
import app.roam.types.CardholderVerification;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.UUID;

public abstract class BasePaymentTenderModel extends FormattedAmount implements CashAmountSource {
    public final boolean cashOnly;
    public final Context context;
    public final TransactionProcessor storage;
    public final TransactionManager2 transactionApi;
    public final boolean partialAuthEnabled;
    public final String paymentId;
    public final SessionState stateHolder;
    public final boolean forceRefund;
    /**
     * Null until startLocationUpdates runs and again after releaseLocation; the only non-final
     * field here.
     */
    public LocationHelper locationHelper;
    /** The sale, as the presenters name it. */
    public final PaymentTransaction transaction;

    public BasePaymentTenderModel(Context context,
                                  PaymentTransaction item,
                                  DecimalFormat formatter,
                                  boolean cashOnly,
                                  boolean partialAuth,
                                  TransactionProcessor storage,
                                  TransactionManager2 processor,
                                  SessionState stateHolder,
                                  String paymentId,
                                  boolean forceRefund) {
        super(item, formatter);
        this.transaction = item;
        this.context = context;
        this.cashOnly = cashOnly;
        this.partialAuthEnabled = partialAuth;
        this.storage = storage;
        this.transactionApi = processor;
        this.stateHolder = stateHolder;
        this.paymentId = paymentId;
        this.forceRefund = forceRefund;
    }

    public void voidOrRefundNextPartialAuth() {
        // Runs before either branch, so the reader is stopped whether the payment is refunded or
        // voided.
        storage.abortTransactionWithCardReader();
        String refund = RoamAction.Refund.toString();
        String credit = TenderType2.Credit.toString();
        Logger.log("BasePaymentTenderModel", "voidOrRefundNextPartialAuthPayment", Logger.LogLevel.DEBUG);
        // Either stores a refund for the first line item or voids it
        if (item.pinVerified) {
            Logger.log("BasePaymentTenderModel", "   storePostAuthRefund", Logger.LogLevel.DEBUG);
            // Precondition: items must hold at least one entry, because get(0) on an empty list
            // throws IndexOutOfBoundsException; the void branch has the same need.
            PaymentTransaction.LineItem secureLineItem = item.items.get(0);
            // A new random UUID is made on every call, and the tender string is the two enum names
            // joined with no separator, Credit followed by Refund.
            this.transactionApi.storePostAuthRefund(secureLineItem.type,
                    secureLineItem.code,
                    secureLineItem.description,
                    secureLineItem.details,
                    UUID.randomUUID().toString(),
                    paymentId, credit + refund,
                    secureLineItem.label,
                    secureLineItem.amount);
        } else {
            Logger.log("BasePaymentTenderModel", "    processVoid", Logger.LogLevel.DEBUG);
            CommonUtils.logLatency("Void transaction started");
            // Coordinates are sent only when forceRefund is set, and they are read from
            // LocationHelper's static fields, not from the locationHelper instance; the amount is
            // always BigDecimal.ZERO.
            this.storage.processVoid(credit,
                    forceRefund ? LocationHelper.latitude : null,
                    forceRefund ? LocationHelper.longitude : null,
                    null, null, null,
                    item.items.get(0).description, null, BigDecimal.ZERO);
        }
    }

    public void releaseLocation() {
        if (locationHelper != null) {
            locationHelper.releaseLocationManager();
            // Nulling lets a later startLocationUpdates build and start a new helper; a second
            // call does nothing because of the null check.
            locationHelper = null;
        }
    }

    public String getRemainingBalance() {
        // Final amount minus remaining amount: with final 50.00 and remaining 20.00 this formats
        // 30.00.
        return this.formatter.format(this.item.getFinalAmount().subtract(this.item.remainingAmount));
    }

    public String getFormattedTotal() {
        return this.formatter.format(this.item.settledAmount);
    }

    public BigDecimal getAmountDue() {
        return this.item.remainingAmount;
    }

    public String getFormattedAmount() {
        return formatter.format(getAmountDue());
    }

    public void resetRetryCount() {
        // Writes the shared session state, so every holder of stateHolder sees the count start
        // again at zero.
        stateHolder.retries = 0;
    }

    public boolean isApproved() {
        return item.isApproved();
    }

    public void applyAuthorization(boolean approved,
                                   String responseCode,
                                   String displayMessage,
                                   String entryMode,
                                   String cardLabel,
                                   String maskedPan,
                                   String kernelId,
                                   String terminalResult,
                                   String deviceSerial,
                                   String terminalVersion,
                                   String batteryLevel,
                                   String kernelVersion,
                                   ReaderModel model,
                                   ReaderCommType commType,
                                   EntryMode mode,
                                   CardholderVerification verification,
                                   String currency,
                                   String cloudTokenPayload,
                                   String terminalId,
                                   String readerIp) {
        item.applyResponse(approved, responseCode, displayMessage, entryMode, cardLabel,
                maskedPan, kernelId, terminalResult, deviceSerial, terminalVersion,
                kernelVersion, model, commType, mode, verification,
                currency, cloudTokenPayload, terminalId, readerIp);
        // Set after every response, approved or not.
        item.cashback = true;
    }

    public void applyResponseData(Map<String, String> values) {
        // Map.get returns null for a missing key, so each absent tag passes null to its field or
        // setter instead of leaving the old value.
        item.responseCode = values.get("DF39");
        item.displayName = values.get("DFD0");
        item.entryMode = values.get("DF29");
        item.cardLabel = values.get("DF3C");
        item.setGatewayPaymentId(values.get("GatewayPaymentId"));
        item.setDemonPayToken(values.get("DF70"));
        item.maskedPan = values.get("DF13");
    }

    public boolean hasAmountDue() {
        // Compared as a double: 0.01 counts as due, while zero or a negative remainder does not.
        return item.remainingAmount.doubleValue() > 0.0D;
    }

    public boolean isCartEmpty() {
        return item.items.isEmpty();
    }

    // Lazily creates the helper and starts location updates
    public void startLocationUpdates() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper();
            // Started right after construction, with the model's context; a second call while a
            // helper exists does nothing.
            locationHelper.startLocationManager(context);
        }
    }

    @Override
    public boolean isCashAllowed() {
        // Cash is allowed exactly when the sale is marked split, whatever the cashOnly field
        // holds.
        return item.split;
    }
}
