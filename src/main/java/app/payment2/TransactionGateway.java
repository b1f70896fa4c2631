/*
 * Turns requests from the dialog layer into asynchronous calls on the payment SDK's user and
 * store-and-forward services. Each callback reports back to a DialogCallback as a string map built
 * largely through PosMapper. Offline, stored transactions go through store-and-forward, and online
 * ones go through the user service; the boolean offline parameter picks between them. List results
 * are flattened into one map, with per-row keys suffixed by CommonUtils.prefixWithUnderscore of a
 * row counter. postWithRetry differs from the other methods: it makes a blocking HTTP call through
 * HttpClientHelper and retries by recursion.
 */
package app.payment2;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;

import payment.callback.DialogCallback;
import payment.device.ReaderFeature;
import app.roam.types.RoamAction;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TransactionGateway implements ReaderFeature {

    /**
     * Used by getTransactionHistory2 as the number of rows per requested page.
     */
    public static final Integer pageSize = 50;

    public static TransactionGateway instance = null;

    // deleteStoredTransaction

    public void deleteStoredTransaction(final DialogCallback<String,String> ioCallback, final String transactionId) {
        // The reply holds only the request parameters built from
        // RoamAction.DeleteStoredTransaction and the SDK error code.
        Ingenico.getInstance().storeAndForward().deleteStoredTransactionWithClientTransactionID(transactionId, new DeleteStoredTransactionCallback() {
            public void done(final Integer err) {
                ioCallback.onResponse(PosMapper.requestParams(RoamAction.DeleteStoredTransaction, err));
            }
        });
    }

    // emailReceiptStored

    public void emailReceiptStored(final DialogCallback<String, String> ioCallback, final String transactionId, final String email) {

        // The reply is tagged RoamAction.EmailReceipt, the same action that sendEmailReceipt2
        // reports, so a caller cannot tell stored from online sends by the action alone.
        Ingenico.getInstance().storeAndForward().storeReceiptForStoredTransaction(transactionId, email, new StoreReceiptForStoredTransactionCallback() {
            public void done(Integer serr) {
                ioCallback.onResponse(PosMapper.requestParams(RoamAction.EmailReceipt, serr));
            }
        });
    }

    // fetchTransactionDetails
    // Builds the details of txn and adds the products and amounts of the transaction
    // looked up by transactionId.

    public final void fetchTransactionDetails(final DialogCallback<String,String> ioCallback, final int errorCode, final TransactionHistoryDetail txn, final String transactionId)
    {
        // The second lookup's err is ignored. The reply always starts from the first lookup's
        // errorCode and txn, so a failed second lookup still yields the reversal's own details.
        Ingenico.getInstance().user().getTransactionDetails(transactionId, new GetTransactionDetailsCallback(){
            public void done(final Integer err, final TransactionHistoryDetail orig) {
                // The map is built inside the callback, so nothing reaches ioCallback until the
                // second lookup returns.
                final Map<String,String> p = PosMapper.transactionDetails(errorCode,txn);
                if (orig != null)
                {
                    // The original's products and amount fields overwrite any DF49, DF4B, DFA7,
                    // DF27 and DF26 values that transactionDetails set from txn.
                    PosMapper.putProducts(p, orig.getProducts());
                    p.put("DF49", PosMapper.amountText(orig.getAmount().getDiscount()));
                    p.put("DF4B", orig.getAmount().getDiscountDescription());
                    p.put("DFA7", PosMapper.amountText(orig.getAmount().getSubtotal()));
                    p.put("DF27", PosMapper.amountText(orig.getAmount().getTax()));
                    p.put("DF26", PosMapper.amountText(orig.getAmount().getTip()));
                }
                ioCallback.onResponse(p);
            }
        });
    }

    // getStoredTransaction

    public void getStoredTransaction(final DialogCallback<String, String> ioCallback, final String transactionId)
    {
        // The result is a single flat map combining request parameters and transaction fields, not
        // a numbered list.
        Ingenico.getInstance().storeAndForward().getStoredTransactionWithClientTransactionID(transactionId, new GetStoredTransactionCallback() {
            public void done(final Integer serr, final StoredTransactionSummary txn) {
                // If txn is null, only these request parameters are sent.
                final Map<String,String> p = PosMapper.requestParams(RoamAction.GetStoredTransactionDetails, serr);

                final Map<String,String> val = new HashMap<>();
                if (txn != null)
                {
                    // Presence of this key with an empty value acts as the flag; the value itself
                    // carries nothing.
                    val.put("TransactionStoredWhileOffline", "");
                    val.put("DF24", PosMapper.amountText(txn.getAmount().getTotal()));
                    // Keys with null values are still put, so the caller sees the full key set
                    // even for fields a stored transaction lacks.
                    val.put("DF5D", null);
                    val.put("DF3A", null);
                    val.put("DF50", null);
                    val.put("DF5F", null);
                    val.put("DFE3", null);
                    val.put("DF79", null);
                    val.put("DF13", txn.getClientTransactionId());
                    val.put("DF4C", txn.getAmount().getCurrency());
                    val.put("DF7C", txn.getCustomData());
                    val.put("CustomReference", txn.getCustomReference());
                    val.put("DF72", PosMapper.dateTimeOf(txn));
                    val.put("DeviceTimezone", txn.getTransactionTimezone());
                    val.put("DF49", PosMapper.amountText(txn.getAmount().getDiscount()));
                    val.put("DF4B", txn.getAmount().getDiscountDescription());
                    val.put("DFD5", PosMapper.flagValue(txn.getShowNotesAndInvoiceOnReceipt()));
                    val.put("DF36", txn.getCardholderInfo().getEmail());
                    val.put("DF3C", null);
                    // HasStoredVoid is added only when true, so the caller must test whether the
                    // key is present rather than read its value.
                    if (txn.hasStoredVoid())
                    {
                        val.put("HasStoredVoid", "");
                    }
                    val.put("McmTimestamp", null);
                    val.put("McmTimezone", null);
                    val.put("DF28", txn.getMerchantInvoiceId());
                    val.put("DF64", null);
                    val.put("DFD6", PosMapper.entryModeOf(txn.getPosEntryMode()).toString());
                    // A stored transaction is reported with a previous refunds total of zero,
                    // formatted by amountText.
                    val.put("PreviousRefundsTotal", PosMapper.amountText(0));
                    val.put("DF73", null);
                    val.put("ProcessorTimezone", null);
                    val.put("DFA7", PosMapper.amountText(txn.getAmount().getSubtotal()));
                    val.put("DF27", PosMapper.amountText(txn.getAmount().getTax()));
                    val.put("DFE1", PosMapper.tenderOf(txn.getTransactionType()).toString());
                    val.put("DF26", PosMapper.amountText(txn.getAmount().getTip()));
                    val.put("DF2D", txn.getTransactionNotes());
                    // A fixed value is reported here for every stored transaction, not a value
                    // read from txn.
                    val.put("DF75", "0000");
                    val.put("DF10", PosMapper.transactionLabel(txn.getTransactionType()));
                    val.put("DF32", txn.getCardholderInfo().getPostalCode());

                    // Product entries go into the same map as the transaction fields.
                    PosMapper.putProducts(val, txn.getProducts());
                }
                // putAll lets val replace any request-parameter key with the same name.
                p.putAll(val);
                ioCallback.onResponse(p);
            }
        });
    }


    // getStoredTransactions2

    public void getStoredTransactions2(final DialogCallback<String, String> ioCallback)
    {
        // Rows are produced in the order the SDK's list gives them.
        Ingenico.getInstance().storeAndForward().getStoredTransactions(true, new GetStoredTransactionsCallback() {
            public void done(final Integer serr, final Integer sz, final List<StoredTransactionSummary> txns)
            {
                final Map<String, String> p0 = PosMapper.requestParams(RoamAction.GetStoredTransactions, serr);
                // DF6E is the count the SDK reports; sz is unboxed here and in the check below.
                p0.put("DF6E", Integer.toString(sz));
                // When sz is 0, no rows are written and DF6F is left out of the reply entirely.
                if (sz > 0)
                {
                    final Map<String,String> p = new HashMap<>();

                    int n = 0;
                    for (final StoredTransactionSummary txn : txns)
                    {
                        // n counts rows written, so the first row uses CommonUtils.prefixWithUnderscore(0) and DF6F ends equal
                        // to the number of rows.
                        String suf = CommonUtils.prefixWithUnderscore(n);
                        // Every row gets the same key set, with the row suffix appended to each
                        // tag.
                        p.put("DF75" + suf, null);
                        p.put("DF10" + suf, PosMapper.transactionLabel(txn.getTransactionType()));
                        p.put("DF5D" + suf, null);
                        p.put("DF24" + suf, PosMapper.amountText(txn.getAmount().getTotal()));
                        p.put("DF13" + suf, txn.getClientTransactionId());
                        p.put("DF64" + suf, txn.getOriginalClientTransactionId());
                        p.put("DF3C" + suf, null);
                        p.put("DF73" + suf, null);
                        p.put("ProcessorTimezone" + suf, null);
                        p.put("DF72" + suf, PosMapper.dateTimeOf(txn));
                        p.put("DeviceTimezone" + suf, txn.getTransactionTimezone());
                        p.put("McmTimestamp" + suf, null);
                        p.put("McmTimezone" + suf, null);
                        p.put("DF5F" + suf, null);
                        p.put("DF79" + suf, null);
                        // use the mapped currency code when one is known
                        String currency = txn.getAmount().getCurrency();
                        // A code with no entry in CurrencyUtils.currencyCodes is sent unchanged.
                        final String mapped = CurrencyUtils.currencyCodes.get(currency);
                        if (mapped != null)
                        {
                            currency = mapped;
                        }
                        p.put("DF4C" + suf, currency);
                        p.put("DFD5" + suf, PosMapper.flagValue(txn.getShowNotesAndInvoiceOnReceipt()));
                        p.put("CustomReference" + suf, txn.getCustomReference());
                        p.put("DF74" + suf, null);
                        p.put("DFD6" + suf, PosMapper.entryModeOf(txn.getPosEntryMode()).toString());
                        p.put("DF28" + suf, txn.getMerchantInvoiceId());
                        // Each row carries the offline marker with an empty value, as in
                        // getStoredTransaction.
                        p.put("TransactionStoredWhileOffline" + suf, "");
                        n += 1;
                    }

                    // For example, three stored transactions give rows built with
                    // prefixWithUnderscore(0), (1) and (2), and DF6F is "3".
                    p.put("DF6F", Integer.toString(n));

                    // Row keys are merged after DF6E, so all of them end up in the one map sent
                    // below.
                    p0.putAll(p);
                }
                ioCallback.onResponse(p0);
            }
        });
    }

    // getTransactionDetailsWithOriginal

    public void getTransactionDetailsWithOriginal(final DialogCallback<String,String> ioCallback, final String transactionId) {
        // Passing this lets the responder call fetchTransactionDetails when the result is a
        // reversal.
        Ingenico.getInstance().user().getTransactionDetails(transactionId, new TransactionDetailsResponder(this,ioCallback));
    }

    // getTransactionHistory2

    public void getTransactionHistory2(final DialogCallback<String,String> ioCallback, final int page, final int txnTypesId) {
        // The end date is tomorrow in the device's calendar, so transactions from today fall
        // inside the range whether the end date is treated as inclusive or exclusive.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        // The format matches the fixed start date string, 01/01/1970, which together with the end
        // date makes the query span every date up to tomorrow.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // txnTypesId is converted to SDK transaction types by PosMapper.transactionTypesOf, and
        // pageSize and page select the slice; the remaining filters are null.
        final TransactionQuery txnQuery = new TransactionQuery(
                PosMapper.transactionTypesOf(txnTypesId), null, pageSize, page,
                "01/01/1970", sdf.format(cal.getTime()), null, null, null, null);

        Ingenico.getInstance().user().getTransactionHistory(txnQuery, new GetTransactionHistoryCallback() {
            public void done(final Integer errNo, final Integer sz, final List<TransactionHistorySummary> txns) {
                final Map<String, String> p0 = PosMapper.requestParams(RoamAction.GetTransactions, errNo);
                // DF6E is the SDK's sz as given, while DF6F below counts only rows written, so
                // excluded rows can make DF6E larger than DF6F.
                p0.put("DF6E", Integer.toString(sz));
                final Map<String, String> p1 = new HashMap<>();
                int n = 0;
                for (final TransactionHistorySummary txn : txns) {
                    boolean excludeFromList = false;
                    // Only declined refunds and declined voids of either card kind are dropped;
                    // declined sales remain in the list.
                    if (TransactionResponseCode.Declined == txn.getTransactionResponseCode()) {
                        if (TransactionType.CreditRefund == txn.getTransactionType() ||
                            TransactionType.CreditRefundVoid == txn.getTransactionType() ||
                            TransactionType.CreditSaleVoid == txn.getTransactionType() ||
                            TransactionType.DebitRefund == txn.getTransactionType() ||
                            TransactionType.DebitRefundVoid == txn.getTransactionType() ||
                            TransactionType.DebitSaleVoid == txn.getTransactionType())
                        {
                            excludeFromList = true;
                            // Dropped rows are logged at debug level only and are not otherwise
                            // reported to the caller.
                            Logger.log("c0", "excluding: " + txn.getTransactionType(), Logger.LogLevel.DEBUG);
                        }
                    }
                    // Rows are numbered by n, not by position in txns, so a dropped row leaves no
                    // gap in the index passed to CommonUtils.prefixWithUnderscore.
                    if (!excludeFromList) {
                        final String suf = CommonUtils.prefixWithUnderscore(n);
                        // Unlike the stored list, history rows carry the real response code,
                        // approved amount, processor and payment-service times, card brand, clerk
                        // and redacted card number.
                        p1.put("DF75" + suf, PosMapper.responseCodeOf(txn.getTransactionResponseCode()));
                        p1.put("DF10" + suf, PosMapper.transactionLabel(txn.getTransactionType()));
                        p1.put("DF5D" + suf, PosMapper.amountText(txn.getApprovedAmount()));
                        p1.put("DF24" + suf, PosMapper.amountText(txn.getAmount().getTotal()));
                        p1.put("DF64" + suf, txn.getOriginalTransactionId());
                        p1.put("DF3C" + suf, txn.getTransactionId());
                        p1.put("DF73" + suf, txn.getProcessorTimestamp());
                        p1.put("ProcessorTimezone" + suf, txn.getProcessorTimezone());
                        p1.put("DF72" + suf, txn.getDeviceTimestamp());
                        p1.put("DeviceTimezone" + suf, txn.getDeviceTimezone());
                        p1.put("McmTimestamp" + suf, txn.getPaymentServiceTimestamp());
                        p1.put("McmTimezone" + suf, txn.getPaymentServiceTimezone());
                        p1.put("DF5F" + suf,  PosMapper.cardBrandOf(txn.getCardType()).toString());
                        p1.put("DF79" + suf, txn.getClerkDisplay());
                        // use the mapped currency code when one is known
                        String currency = txn.getAmount().getCurrency();
                        final String mapped = CurrencyUtils.currencyCodes.get(currency);
                        if (mapped != null) {
                            currency = mapped;
                        }
                        p1.put("DF4C" + suf, currency);
                        p1.put("DF74" + suf, txn.getRedactedCardNumber());
                        p1.put("DFD6" + suf, PosMapper.entryModeOf(txn.getPosEntryMode()).toString());
                        p1.put("DF28" + suf, txn.getMerchantInvoiceId());
                        n += 1;
                    }
                }
                // DF6F is always set here, even when no rows were written, unlike
                // getStoredTransactions2. For example, a page of four with one declined
                // DebitRefund gives rows 0 to 2 and DF6F "3".
                p1.put("DF6F", Integer.toString(n));
                // Row keys join the request parameters and DF6E in a single reply map.
                p0.putAll(p1);
                ioCallback.onResponse(p0);
            }
        });
    }

    // getTransactionSummary

    public void getTransactionSummary(final DialogCallback<String,String> ioCallback, final Calendar fromDate, final Calendar toDate)
    {
        // All work, including the reply to ioCallback, is left to the loader that create builds
        // and start launches.
        TransactionsSummaryLoader.create(ioCallback, fromDate, toDate).start();
    }

    // Posts the JSON data, retrying until attempt n == 2 has failed. DF39 is "0000" on success,
    // otherwise the HTTP status, or "4901" when there was no response.

    public void postWithRetry(final String uri, final String authorization, final String data, final DialogCallback<String,String> responder, final int n)
    {
        // The authorization value is sent in a header named Secret, and the body is declared as
        // JSON.
        final Map<String,String> hdrs = new HashMap<>();

        hdrs.put("Secret",authorization);
        hdrs.put("Content-Type","application/json");

        // The request runs synchronously on the calling thread, and a null result is handled as
        // "no response".
        final okhttp3.Response r = HttpClientHelper.execute(HttpClientHelper.buildCall(uri,hdrs,data));

        final Map<String,String> result = new HashMap<>();
        // isSuccessful is okhttp's test for a 2xx status.
        if (r != null && r.isSuccessful())
        {
            result.put("DF39","0000");
        }
        else if (n == 2)
        {
            // A null result is reported as "4901". Otherwise the number from r.code() is used.
            final String errNo = r == null ? "4901" :    Integer.toString(r.code());
            result.put("DF39",errNo);
        }
        else
        {
            // The recursive call makes the next attempt with n + 1. For example, a start at n = 0
            // allows up to three requests, on attempts 0, 1 and 2.
            postWithRetry(uri,authorization,data,responder,n+1);
            // Returning here means only the last attempt in the chain calls responder, so it gets
            // exactly one reply.
            return;
        }

        responder.onResponse(result);
    }

    /**
     * Sets the cardholder email and the email-dialog flag on an existing transaction, either in
     * offline storage or online. Both paths reply with RoamAction.UpdateTransaction and the SDK
     * error code.
     */
    public void updateTransaction2(
            final DialogCallback<String,String> ioCallback,
            final String transactionId,
            final String email,
            final boolean showEmailDialog,
            final boolean offline
            ) {
        // With no email, a null CardholderInfo is passed on.
        CardholderInfo cardInfo = null;
        if (email != null)
        {
            // Only the email slot of CardholderInfo is filled; every other field is null.
            cardInfo = new CardholderInfo(null, null, null, email, null, null, null, null, null, null);
        }

        final Ingenico r = Ingenico.getInstance();
        if (offline) {
            // This is the same store-and-forward call that uploadSignature2 uses, with null where
            // that method passes the signature file name.
            r.storeAndForward().updateStoredTransaction(transactionId, cardInfo, null, false, showEmailDialog, null,
                    new UpdateTransactionCallback() {
                        public void done(final Integer errNo) {
                            ioCallback.onResponse(PosMapper.requestParams(RoamAction.UpdateTransaction, errNo));
                        }
                    });
        }
        else {
            r.user().updateTransaction(transactionId, cardInfo, null, false, showEmailDialog,
                    new UpdateTransactionCallback() {
                        public void done(final Integer errNo) {
                            ioCallback.onResponse(PosMapper.requestParams(RoamAction.UpdateTransaction, errNo));
                        }
                    });
        }
    }


    // sendEmailReceipt2

    public void sendEmailReceipt2(final DialogCallback<String,String> ioCallback, final String transactionId, final String emailAddr)
    {
        // The address comes before the id here, the reverse of the order
        // storeReceiptForStoredTransaction takes in emailReceiptStored.
        Ingenico.getInstance().user().sendEmailReceipt(emailAddr,transactionId, new EmailReceiptResponder(this,ioCallback));
    }

    // uploadSignature2

    public void uploadSignature2(final DialogCallback<String,String> ioCallback, final String transactionId, final String filename, final boolean offline) {

        // Offline signatures are attached by updating the stored transaction with the file name,
        // while online ones use the dedicated upload call; both reply with
        // RoamAction.UploadSignatureImage.
        if (offline) {
            Ingenico.getInstance().storeAndForward().updateStoredTransaction(transactionId, null, null, false, false, filename, new UpdateTransactionCallback() {
                public void done(final Integer err) {
                    ioCallback.onResponse(PosMapper.requestParams(RoamAction.UploadSignatureImage, err));
                }
            });
        }
        else {
            Ingenico.getInstance().user().uploadSignature(transactionId, filename, new UploadSignatureCallback() {
                public void done(final Integer err) {
                    ioCallback.onResponse(PosMapper.requestParams(RoamAction.UploadSignatureImage, err));
                }
            });
        }
    }
}
