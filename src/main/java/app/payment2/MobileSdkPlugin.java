/*
 * Drives card, keyed, cash, refund, void and stored-offline transactions through the mPOS SDK
 * singleton, and turns each SDK result into a string map for a DialogCallback. The entry points
 * check the basket and reader state, reset the cancelled flag and set active. They then build an
 * SDK request from the basket's tagged data and pass an SdkTransactionCallback or
 * CancellableCallback, whose done() later fills the response map. Choosing an application
 * mid-transaction takes two calls: the callback's applicationSelection parks the SDK selector, the
 * application list and the dialog callback in the plugin's shared fields, and setChoice must then
 * be called to answer and clear them. The cancelled flag links setChoice's cancel path to
 * CancellableCallback, which drops a matching aborted result.
 */
package app.payment2;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import payment.device.DeviceManager2;
import payment.device.PaymentProcessor;
import app.roam.model.TransactionBasket;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;
import app.money.imaging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plugin for the Ingenico Mobile SDK.
 */
public final class MobileSdkPlugin extends PaymentProcessor {

    public static MobileSdkPlugin instance;

    /**
     * Answers a pending application-selection prompt. It does nothing unless applicationSelection
     * has stored all three of selectionCallback, applicationList and pendingCallback. Both other
     * branches clear all three, so a second call for the same prompt is also a no-op.
     */
    @Override
    public void setChoice(final DialogCallback.DialogChoice choice) {

        if (null == selectionCallback || null == applicationList || null == pendingCallback) {

            // no selection required
        } else if (choice.equals(InputOptions.CancelInput.CANCEL)) {

            // On cancel, the SDK selector is answered with null first so the SDK is not left
            // waiting. Then cancelled is set so CancellableCallback can drop the aborted result
            // that follows, and the dialog gets TransactionCancelled.
            selectionCallback.done(null);

            cancelled = true;

            active = false;

            Ingenico.getInstance().payment().abortTransaction();

            pendingCallback.onCardEvent(DisplayMessage.TransactionCancelled);

            selectionCallback = null;

            applicationList = null;

            pendingCallback = null;
        } else {

            // Any choice other than cancel is still cast to InputOptions.CancelInput to read its
            // label, so callers must pass that type; any other DialogChoice type throws
            // ClassCastException here.
            final String label = ((InputOptions.CancelInput) choice).label;

            ApplicationIdentifier selection = null;

            // Linear search by label in which the first match wins, so with duplicate labels the
            // earlier entry is chosen. For labels A and B and a choice labelled B, selection is
            // the second entry; if nothing matches, selection stays null and done(null) is sent.
            for (final ApplicationIdentifier app : applicationList) {

                if (label.equals(app.getApplicationLabel())) {

                    selection = app;

                    break;
                }
            }

            // Unlike the cancel path, this leaves cancelled and active unchanged; the transaction
            // continues and its result arrives through done().
            selectionCallback.done(selection);

            selectionCallback = null;

            applicationList = null;

            pendingCallback = null;
        }
    }

    // Looks up a transaction that is still waiting for a signature
    public static class PendingSignatureTask extends AsyncTask {

        /**
         * Dialog callback that receives either the gateway's lookup result or the fallback map.
         */
        public final DialogCallback<String, String> callback;

        PendingSignatureTask(final DialogCallback<String, String> callback) {

            this.callback = callback;
        }

        /**
         * Runs on the executor thread chosen in cancel(), so the SDK query and any
         * callback.onResponse call happen off the calling thread.
         */
        @Override
        public Object doInBackground(final Object... voids) {

            final Ingenico ingenico = Ingenico.getInstance();

            final String reference =
                    ingenico.payment().getReferenceForTransactionWithPendingSignature();

            // TextUtils.isEmpty treats both a null reference and a zero-length reference as no
            // pending signature.
            if (!TextUtils.isEmpty(reference)) {

                TransactionGateway.instance.getTransactionDetailsWithOriginal(callback, reference);
            } else {

                // Without a reference, the callback still gets a response: a one-entry map with
                // DF39 set to 0006, the same value done() writes to DF39 for rc 2004.
                final Map<String, String> responseMap = new HashMap<>();

                responseMap.put("DF39", "0006");

                callback.onResponse(responseMap);
            }

            return null;
        }
    }

    /**
     * Does not abort the SDK transaction itself. It only starts a PendingSignatureTask on the
     * shared thread pool, so the caller returns at once and the answer arrives later through
     * callback.onResponse.
     */
    @Override
    public void cancel(final DialogCallback<String, String> callback) {

        new PendingSignatureTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns without calling the callback when the basket is null or the reader adapter is not
     * Ready, so callers get no response in those cases. Otherwise it sends a
     * keyed-card-with-reader request, through the store-and-forward API when storeAndForward is
     * true, and the result comes back through a CancellableCallback.
     */
    @Override
    public void startRefund(final TransactionBasket basket,
                            final DialogCallback<String, String> callback,
                            final boolean uciFormat,
                            final boolean needCardPresent,
                            final boolean storeAndForward) {

        if (null == basket) {

            return;
        }

        if (DeviceManager2.DeviceState.Ready != IngenicoReaderAdapter.getInstance().readerStatus) {

            return;
        }

        final Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;

        // cancelled is cleared before the request, so a flag left from an earlier cancel cannot
        // make CancellableCallback drop this transaction's result.
        cancelled = false;

        final Ingenico ingenico = Ingenico.getInstance();

        final Map<String, String> data = basket.getData();

        // SdkTransactionCallback.done() clears active. The path where CancellableCallback drops a
        // result relies on setChoice's cancel branch having cleared it already.
        active = true;

        if (storeAndForward) {

            Logger.log("f0", "Call to mPOS SDK processKeyedStoreAndForwardTransactionWithCardReader", logLevel);

            // Amount and products come from the basket through PosMapper, and the other fields are
            // read by tag from the basket data. Device info and communication type are read from
            // the reader adapter at request time and kept in the CancellableCallback, so done()
            // can report them.
            ingenico.storeAndForward().processKeyedStoreAndForwardTransactionWithCardReader(
                    new StoreAndForwardKeyedCardSaleTransactionRequest(
                                    PosMapper.amountFrom(basket),
                                    PosMapper.productsFrom(basket),
                                    null,
                                    data.get("DF54"),
                                    data.get("DF53"),
                                    data.get("DF29"),
                                    data.get("DF2D"),
                                    data.get("DF28"),
                                    PosMapper.isTrue(data.get("DFD5")),
                                    data.get("CustomReference"),
                                    false,
                                    uciFormat,
                                    needCardPresent),
                    new CancellableCallback(
                            storeAndForward, callback,
                            IngenicoReaderAdapter.getInstance().getDeviceInfo(),
                            IngenicoReaderAdapter.getInstance().communicationType));
        } else {
            Logger.log("f0", "Call to mPOS SDK processKeyedTransactionWithCardReader", logLevel);

            // This direct request differs from the store-and-forward one above only by an extra
            // null before CustomReference; keep the argument positions aligned when editing either
            // one.
            ingenico.payment().processKeyedTransactionWithCardReader(
                    new KeyedCardSaleTransactionWithCardReaderRequest(
                                    PosMapper.amountFrom(basket),
                                    PosMapper.productsFrom(basket),
                                    null,
                                    data.get("DF54"),
                                    data.get("DF53"),
                                    data.get("DF29"),
                                    data.get("DF2D"),
                                    data.get("DF28"),
                                    PosMapper.isTrue(data.get("DFD5")),
                                    null,
                                    data.get("CustomReference"),
                                    false,
                                    uciFormat,
                                    needCardPresent),
                    new CancellableCallback(
                            storeAndForward, callback,
                            IngenicoReaderAdapter.getInstance().getDeviceInfo(),
                            IngenicoReaderAdapter.getInstance().communicationType));
        }
    }

    /**
     * Applies the same basket and Ready checks as startRefund, then hands off to
     * processCreditSaleCard, which sends a credit-sale-with-card-reader request.
     */
    @Override
    public void startVoid(final TransactionBasket basket,
                          final DialogCallback<String, String> callback,
                          final boolean storeAndForward) {

        if (null == basket) {

            return;
        }

        if (DeviceManager2.DeviceState.Ready != IngenicoReaderAdapter.getInstance().readerStatus) {

            return;
        }

        processCreditSaleCard(basket, callback, storeAndForward);
    }

    /**
     * Public and unguarded: it assumes a non-null basket and does no reader-state check, so direct
     * callers must first do what startVoid does. PleaseWait is sent before the request only when a
     * callback exists; a null callback is tolerated later because done() and updateProgress check
     * it.
     */
    public final void processCreditSaleCard(final TransactionBasket basket,
                                            final DialogCallback<String, String> callback,
                                            final boolean storeAndForward) {

        final Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;

        cancelled = false;

        final Ingenico ingenico = Ingenico.getInstance();

        final Map<String, String> data = basket.getData();

        if (null != callback) {

            callback.onCardEvent(DisplayMessage.PleaseWait);

        }
        active = true;

        if (storeAndForward) {

            Logger.log("f0", "Call to mPOS SDK processStoreAndForwardCreditSaleTransactionWithCardReader", logLevel);

            // Same tag-to-argument layout as the other requests. The direct
            // CreditSaleTransactionRequest below has an extra null before CustomReference and no
            // trailing false.
            ingenico.storeAndForward().processStoreAndForwardCreditSaleTransactionWithCardReader(
                    new StoreAndForwardCreditSaleTransactionRequest(
                                    PosMapper.amountFrom(basket),
                                    PosMapper.productsFrom(basket),
                                    null,
                                    data.get("DF54"),
                                    data.get("DF53"),
                                    data.get("DF29"),
                                    data.get("DF2D"),
                                    data.get("DF28"),
                                    PosMapper.isTrue(data.get("DFD5")),
                                    data.get("CustomReference"),
                                    false),
                    new CancellableCallback(
                            storeAndForward, callback,
                            IngenicoReaderAdapter.getInstance().getDeviceInfo(),
                            IngenicoReaderAdapter.getInstance().communicationType));
        } else {

            Logger.log("f0", "Call to mPOS SDK processCreditSaleTransactionWithCardReader", logLevel);

            ingenico.payment().processCreditSaleTransactionWithCardReader(
                    new CreditSaleTransactionRequest(
                                    PosMapper.amountFrom(basket),
                                    PosMapper.productsFrom(basket),
                                    null,
                                    data.get("DF54"),
                                    data.get("DF53"),
                                    data.get("DF29"),
                                    data.get("DF2D"),
                                    data.get("DF28"),
                                    PosMapper.isTrue(data.get("DFD5")),
                                    null,
                                    data.get("CustomReference")),
                    new CancellableCallback(
                            storeAndForward, callback,
                            IngenicoReaderAdapter.getInstance().getDeviceInfo(),
                            IngenicoReaderAdapter.getInstance().communicationType));
        }
    }

    /**
     * Dispatches on two basket tags, each compared to an enum's toString(): DFE1 holds the tender
     * name and DF48 the action name. Unlike startRefund, it has no basket null check or
     * reader-state check and does not reset cancelled. It uses SdkTransactionCallback, which never
     * drops results. If no branch matches, no request is sent and active remains true.
     */
    @Override
    public void startTransaction(final TransactionBasket basket,
                                 final DialogCallback<String, String> callback,
                                 final boolean storedWhileOffline) {

        // These locals shadow the enum names, and Void shadows java.lang.Void, so inside this
        // method Void is the RoamAction value.
        final RoamAction Refund = RoamAction.Refund;
        final RoamAction Void = RoamAction.Void;
        final RoamAction RefundAgainstTransaction = RoamAction.RefundAgainstTransaction;

        final TenderType2 Cash = TenderType2.Cash;
        final RoamAction Sale = RoamAction.Sale;

        final TenderType2 Credit = TenderType2.Credit;

        active = true;

        final Ingenico ingenico = Ingenico.getInstance();

        final Map<String, String> data = basket.getData();

        // Cash sales take the amount from the tag map through PosMapper.amountFromMap, rather than
        // from amountFrom(basket) as the reader-based card paths do.
        if (Cash.toString().equals(data.get("DFE1"))
         && Sale.toString().equals(data.get("DF48"))) {

            // storedWhileOffline selects the store-and-forward API and is also passed as true to
            // the callback, which then rewrites DF5D for a Sale in done().
            if (storedWhileOffline) {

                ingenico.storeAndForward().processStoreAndForwardCashTransaction(
                        new StoreAndForwardCashSaleTransactionRequest(
                                        PosMapper.amountFromMap(data),
                                        PosMapper.productsFrom(basket),
                                        null,
                                        data.get("DF54"),
                                        data.get("DF53"),
                                        data.get("DF29"),
                                        data.get("DF2D"),
                                        data.get("DF28"),
                                        PosMapper.isTrue(data.get("DFD5")),
                                        data.get("CustomReference"),
                                        false),
                        new SdkTransactionCallback(callback, Sale, Cash, true));
            } else {
                ingenico.payment().
                        processCashTransaction(
                                new CashSaleTransactionRequest(
                                                PosMapper.amountFromMap(data),
                                                PosMapper.productsFrom(basket),
                                                null,
                                                data.get("DF54"),
                                                data.get("DF53"),
                                                data.get("DF29"),
                                                data.get("DF2D"),
                                                data.get("DF28"),
                                                PosMapper.isTrue(data.get("DFD5")),
                                                false,
                                                data.get("CustomReference")),
                                new SdkTransactionCallback(callback, Sale, Cash, false));
            }
        } else if (Cash.toString().equals(data.get("DFE1"))
                && (Refund.toString().equals(data.get("DF48"))
                        || RefundAgainstTransaction.toString().equals(data.get("DF48")))) {

            // A Refund or a RefundAgainstTransaction in DF48 both end here and are always reported
            // to the callback as RefundAgainstTransaction. DF3C, the tag done() fills from
            // getTransactionId(), names the referenced transaction. Here storedWhileOffline only
            // affects reporting, not which API is called.
            ingenico.payment().
                    processCashRefundTransaction(
                            new CashRefundTransactionRequest(
                                    data.get("DF3C"),
                                    PosMapper.amountFromMap(data),
                                    data.get("DF54"),
                                    data.get("DF53")),
                            new SdkTransactionCallback(
                                    callback, RefundAgainstTransaction, Cash, storedWhileOffline));

        } else if (Credit.toString().equals(data.get("DFE1"))
                && Sale.toString().equals(data.get("DF48"))) {

            // Only keyed entry, with DFD6 equal to EntryMode.Keyed's name, sends a request here;
            // the card details come from the tag map through PosMapper.cardFromMap.
            if (EntryMode.Keyed.toString().equals(data.get("DFD6"))) {

                ingenico.payment().
                        processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                                        PosMapper.cardFromMap(data),
                                        PosMapper.amountFromMap(data),
                                        PosMapper.productsFrom(basket),
                                        null,
                                        data.get("DF54"),
                                        data.get("DF53"),
                                        data.get("DF29"),
                                        data.get("DF2D"),
                                        data.get("DF28"),
                                        PosMapper.isTrue(data.get("DFD5")),
                                        null,
                                        data.get("CustomReference")),
                                new SdkTransactionCallback(
                                        callback, Sale, Credit, storedWhileOffline));
            }

        } else if (Credit.toString().equals(data.get("DFE1"))
                && (Refund.toString().equals(data.get("DF48"))
                        || RefundAgainstTransaction.toString().equals(data.get("DF48")))) {

            // Mirrors the cash refund branch with a credit refund request, and is likewise
            // reported as RefundAgainstTransaction whichever refund action was in DF48.
            ingenico.payment().
                    processCreditRefundTransaction(
                            new CreditRefundTransactionRequest(
                                    data.get("DF3C"),
                                    PosMapper.amountFromMap(data),
                                    data.get("DF54"),
                                    data.get("DF53")),
                            new SdkTransactionCallback(
                                    callback, RefundAgainstTransaction, Credit, storedWhileOffline));

        } else if (Credit.toString().equals(data.get("DFE1"))
                && Void.toString().equals(data.get("DF48"))) {

            // A stored void names its target by DF13, the tag done() fills from
            // getClientTransactionId(). An online void uses DF3C, which done() fills from
            // getTransactionId().
            if (storedWhileOffline) {

                ingenico.storeAndForward().processVoidStoredTransaction(
                        new StoreAndForwardVoidTransactionRequest(
                                        data.get("DF13"),
                                        null,
                                        data.get("DF54"),
                                        data.get("DF53"),
                                        null),
                                new SdkTransactionCallback(
                                        callback, Void, Credit, true));
            } else {

                ingenico.payment().
                        processVoidTransaction(
                                new VoidTransactionRequest(
                                        data.get("DF3C"),
                                        null,
                                        data.get("DF54"),
                                        data.get("DF53")),
                                new SdkTransactionCallback(callback, Void, Credit, false));
            }
        }
    }

    /**
     * Builds a new ConfigInfo on every call with the name MobileSdk and fixed flag values.
     */
    @Override
    public ConfigInfo getConfig() {

        return new ConfigInfo("MobileSdk", "", false, true, true, false, false, false, false, false, false,
                false, true, true, false, false);
    }

    /**
     * Uploads one stored transaction by the given id. The callback reports UploadStoredTransaction
     * with Unknown tender and storedWhileOffline false, so done() skips the offline DF5D rewrite.
     */
    @Override
    public void startSale(final String swipe, final DialogCallback<String, String> callback) {

        // swipe is the transaction ID
        final Ingenico ingenico = Ingenico.getInstance();

        ingenico.storeAndForward().uploadStoredTransaction(
                swipe,
                new SdkTransactionCallback(
                        callback, RoamAction.UploadStoredTransaction,
                        TenderType2.Unknown, false));
    }

    /**
     * Turns SDK callbacks into dialog events. As a non-static inner class, it reads and writes the
     * enclosing plugin's active, selectionCallback, applicationList and pendingCallback, so each
     * instance is tied to the plugin that created it.
     */
    public class SdkTransactionCallback implements TransactionCallback {

        /**
         * Dialog callback for prompts, progress and the final response map. It may be null, in
         * which case done() only clears active.
         */
        public DialogCallback<String, String> callback;
        public RoamAction transactionType;
        public TenderType2 paymentType;
        public boolean storedWhileOffline;

        public SdkTransactionCallback(final DialogCallback<String, String> callback,
                                      final RoamAction transactionType,
                                      final TenderType2 paymentType,
                                      final boolean storedWhileOffline) {

            this.callback = callback;
            this.transactionType = transactionType;
            this.paymentType = paymentType;
            this.storedWhileOffline = storedWhileOffline;
        }

        /**
         * The parameter named callback is the SDK's selector and shadows the field, while
         * this.callback is the dialog callback. With no list or no dialog callback, the SDK is
         * answered with null at once; otherwise the three values are parked in the plugin until
         * setChoice answers.
         */
        @Override
        public void applicationSelection(final List<ApplicationIdentifier> applicationList,
                                         final ApplicationSelectionCallback callback) {

            if (null == applicationList || null == this.callback) {

                callback.done(null);
            } else {

                selectionCallback = callback;

                MobileSdkPlugin.this.applicationList = applicationList;

                pendingCallback = this.callback;

                // The list dialog shows the labels in the SDK's order, and setChoice later matches
                // the user's pick back to an entry by its label.
                final ArrayList<String> items = new ArrayList<>(applicationList.size());

                for (final ApplicationIdentifier identifier : applicationList) {

                    items.add(identifier.getApplicationLabel());
                }

                this.callback.onTransactionPrompt(
                        DisplayMessage.PleaseSelectApplication,
                        null, DialogCallback.DialogType.DIALOG_TYPE_LIST, new InputOptions() { },
                        new InputOptions.ListInput(items));
            }
        }

        /**
         * Builds the response map in a fixed order, then delivers it once with onResponse. The
         * order is: base params from PosMapper.requestParams, tender, summary code, response
         * details, reader info, the special DF39, offline adjustments and the raw JSON. A later
         * put overrides an earlier one for the same key, which matters for DF5D.
         */
        @Override
        public void done(final Integer rc,
                         final TransactionResponse transactionResponse) {
            // Cleared before the null check, so active drops even when there is no dialog callback
            // to notify.
            active = false;

            if (null != callback) {

                final Map<String, String> requestParams =
                        PosMapper.requestParams(transactionType, rc);

                requestParams.put("DFE1", paymentType.toString());

                // rc is unboxed here, so it must not be null. DF75 reduces the SDK code to two
                // values: an rc listed in PosMapper.successCodes gives 0000, and any other rc
                // gives 0005.
                final int code = rc;
                final String trc;

                if (PosMapper.successCodes.contains(code)) {

                    trc = "0000";
                } else {

                    trc = "0005";
                }

                Logger.log("c0", "getTransactionResponseCode(" + code + ") ----> " + trc, Logger.LogLevel.DEBUG);
                requestParams.put("DF75", trc);

                if (null != transactionResponse) {

                    // The SDK's per-response code is stored under its own key, separate from DF75,
                    // so the map carries both the reduced result and the SDK-reported one.
                    final String transactionResponseCode =
                            PosMapper.responseCodeOf(
                                    transactionResponse.getTransactionResponseCode());

                    requestParams.put("TransactionResponseCodeFromTransactionResponse",
                                      transactionResponseCode);
                }

                if (null != transactionResponse) {

                    // DF24 and DF4C both read getSubmittedAmount(), while DF5D reads
                    // getAuthorizedAmount() and may be replaced further down for offline sales.
                    requestParams.put("DF3A", transactionResponse.getAuthCode());
                    requestParams.put("DF24", PosMapper.amountText(
                                            transactionResponse.getSubmittedAmount().getTotal()));
                    requestParams.put("DF5D", PosMapper.amountText(
                                            transactionResponse.getAuthorizedAmount()));
                    requestParams.put("DFE3",
                            PosMapper.verificationOf(
                                    transactionResponse.getCardVerificationMethod()).toString());
                    requestParams.put("DF79", transactionResponse.getClerkDisplay());
                    requestParams.put("DF13", transactionResponse.getClientTransactionId());
                    requestParams.put("DF4C", transactionResponse.getSubmittedAmount().getCurrency());
                    requestParams.put("DF3C", transactionResponse.getTransactionId());
                    requestParams.put("DFD6",
                            PosMapper.entryModeOf(
                                    transactionResponse.getPosEntryMode()).toString());
                    requestParams.put("DF74", transactionResponse.getRedactedCardNumber());
                    requestParams.put("DF29", transactionResponse.getTransactionGroupId());
                    requestParams.put("DF5F",
                                      PosMapper.cardBrandOf(
                                                transactionResponse.getCardType()).toString());
                    requestParams.put("DF50", transactionResponse.getCardholderName());

                    // DF3D is written only for a non-null AVS result other than
                    // AVSResponse.Unknown, so the key is absent rather than holding Unknown.
                    if (null != transactionResponse.getAvsResponse()
                     && AVSResponse.Unknown != transactionResponse.getAvsResponse()) {

                        requestParams.put("DF3D", transactionResponse.getAvsResponse().name());
                    }

                    // PosMapper.putEmvData adds the EMV data into the same map, after all other
                    // response fields.
                    PosMapper.putEmvData(requestParams, transactionResponse.getEmvData());
                }

                // The base callback returns null here, so DeviceType and
                // CardReaderCommunicationType appear only when a CancellableCallback supplies
                // them.
                final ReaderModel deviceType = getDeviceType();

                if (null != deviceType) {

                    requestParams.put("DeviceType", deviceType.toString());
                }

                final ReaderCommType cardReader = getCardReader();

                if (null != cardReader) {

                    requestParams.put("CardReaderCommunicationType", cardReader.toString());
                }

                // rc 2004 adds DF39 with 0006, the same value PendingSignatureTask returns when no
                // transaction is waiting for a signature.
                if (2004 == rc) {

                    requestParams.put("DF39", "0006");
                }

                if (storedWhileOffline) {

                    requestParams.put("TransactionStoredWhileOffline", "");

                    // For an offline Sale, the DF5D written earlier from the authorized amount is
                    // replaced: rc 0 gives amountText of the submitted total, and any other rc
                    // gives amountText(0). For example, rc 0 with a submitted total of 1500 stores
                    // amountText(1500), while rc 5 stores amountText(0).
                    if (RoamAction.Sale.equals(transactionType)) {

                        requestParams.put("DF5D", PosMapper.amountText((0 == rc) ? transactionResponse.getSubmittedAmount().getTotal() : Integer.valueOf(0)));
                    }
                }

                // The full SDK response JSON is attached last, and only when the response and its
                // toJSON() result are both non-null.
                if(transactionResponse != null) {
                    JSONObject transactionResultJsonObj = transactionResponse.toJSON();
                    if(transactionResultJsonObj != null) {
                        final String transactionResultJSON = transactionResultJsonObj.toString();
                        requestParams.put("TransactionResponseJSON", transactionResultJSON);
                    }
                }

                callback.onResponse(requestParams);
            }
        }

        // Forwards reader progress updates to the dialog callback
        @Override
        public void updateProgress(final Integer rc, final String details) {

            // Progress codes are mapped through PosMapper.progressOf and reach the dialog through
            // onCardError with the SDK's detail text; nothing is sent when there is no dialog
            // callback.
            if (null != callback) {

                callback.onCardError(PosMapper.progressOf(rc), details);
            }
        }

        /**
         * Base hook returning null. CancellableCallback overrides it and getDeviceType with the
         * values captured when the request was made.
         */
        public ReaderCommType getCardReader() {

            return null;
        }

        public ReaderModel getDeviceType() {

            return null;
        }
    }

    /**
     * Used for every reader-based request in startRefund and processCreditSaleCard. Its
     * constructor fixes the reported action to Sale and the tender to Credit, and passes the
     * storeAndForward flag on as storedWhileOffline. So done() applies the offline Sale DF5D
     * rewrite to those requests.
     */
    public class CancellableCallback extends SdkTransactionCallback {

        public ReaderModel deviceType;

        public ReaderCommType cardReader;

        public CancellableCallback(final boolean storedWhileOffline,
                                   final DialogCallback<String, String> callback,
                                   final ReaderModel deviceType,
                                   final ReaderCommType cardReader) {

            super(callback, RoamAction.Sale, TenderType2.Credit, storedWhileOffline);

            this.deviceType = deviceType;
            this.cardReader = cardReader;
        }

        /**
         * When cancelled is set and rc is 4945, the result is not forwarded and the flag is
         * cleared. Any other rc, or rc 4945 without a prior cancel, goes through the normal
         * done(). The dropped path leaves active alone, since setChoice's cancel branch has
         * already cleared it.
         */
        @Override
        public void done(final Integer rc,
                         final TransactionResponse transactionResponse) {

            // the result of a transaction aborted by the user is swallowed once
            if (cancelled && 4945 == rc) {

                cancelled = false;

            } else {

                super.done(rc, transactionResponse);
            }
        }

        @Override
        public ReaderCommType getCardReader() {

            return cardReader;
        }

        @Override
        public ReaderModel getDeviceType() {

            return deviceType;
        }
    }

    /**
     * Set only by setChoice's cancel branch. Cleared at the start of startRefund and
     * processCreditSaleCard, and after CancellableCallback drops an aborted result;
     * startTransaction and SdkTransactionCallback neither read nor reset it.
     */
    public boolean cancelled;

    /**
     * SDK selector waiting for the user's application choice; set in applicationSelection, then
     * answered and cleared in setChoice.
     */
    public ApplicationSelectionCallback selectionCallback;

    /**
     * Applications offered in the pending prompt; setChoice matches the chosen label against this
     * list in order.
     */
    public List<ApplicationIdentifier> applicationList;

    /**
     * Dialog callback of the transaction awaiting selection; setChoice sends TransactionCancelled
     * to it on cancel and clears it on either path.
     */
    public DialogCallback<String, String> pendingCallback;
}
