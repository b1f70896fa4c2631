/*
 * Holds the mutable state of one payment for a cart: computed totals, card response details and,
 * once a sale is split, a list of partial payments. Totals come from runPayment, called on
 * background AsyncTasks here and in the task classes; the result is stored in result, and refresh
 * listeners are then notified on the main thread. finalizeTotals seeds remainingAmount from the
 * approved total plus pendingAmount, and each applyResponse subtracts the approved tender from it.
 * reset clears the state for reuse and then fires the completion listeners. Both listener lists
 * are transient, so a deserialized copy starts with none.
 */
package app.data.payment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import app.device.TransactionData;
import app.money.imaging.Logger;
import app.roam.model.CartRecord;
import app.roam.model.ProductItem;
import app.roam.model.ProductListLoader;
import app.roam.model.ProductRepository;
import app.roam.types.CardholderVerification;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.TenderType2;
import app.settings.flags.OrderCalculator;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TaggedFlags;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class PaymentTransaction implements Serializable {

    /**
     * Fired by notifyListeners after totals are recalculated or finalized.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Fired by reset after every field it clears has been cleared, on the thread that called
     * reset.
     */
    public interface CompletionListener {
        void onComplete();
    }

    public static final String TAG = PaymentTransaction.class.getSimpleName();

    /**
     * Cart id passed to runPayment and loadCartItems. It is final and survives reset.
     */
    public final long cartId;

    /**
     * isApproved compares this to "0000". An approved sale that leaves a balance does not
     * overwrite it.
     */
    public String responseCode;
    /**
     * Set by commitSplit to the current split flag and cleared by reset.
     */
    public boolean committed;
    public final ArrayList<LineItem> items = new ArrayList<>();

    /**
     * Starts at 1; incrementRound adds one and reset restores 1.
     */
    public int round = 1;
    /**
     * Once applyResponse sets this, it stays true until reset.
     */
    public boolean split;
    /**
     * Amount of the most recent approved tender, at this transaction's scale.
     */
    public BigDecimal settledAmount = BigDecimal.ZERO;
    /**
     * Balance still owed. finalizeTotals sets it and each approved sale in applyResponse reduces
     * it; an approved refund sets it to zero.
     */
    public BigDecimal remainingAmount = BigDecimal.ZERO;

    public EntryMode serviceKind;
    /**
     * These three fields and lastLockStatus snapshot the state at the moment the first LineItem is
     * added.
     */
    public ReaderModel lastChangeState;
    public ReaderCommType lastCancelState;
    public TenderType2 lastLockStatus;

    public String holderName;

    public FieldRule mode;
    /**
     * Sum of the parsed brand values over the cursor rows in startTotalsCalculation.
     */
    public int itemCount;
    public TaggedFlags terminalConfig;
    public AmountFlags reader;
    /**
     * runPayment calls calculate on this. If it is null, the call throws, is caught, and result
     * becomes null.
     */
    public OrderCalculator session;
    public TenderType2 lastStatus;
    /**
     * Written from background threads. Every amount getter reads it and returns zero while it is
     * null.
     */
    public OrderCalculator.Totals result;

    public String displayName;
    public String pendingNote;

    public String responseText;
    public ReaderModel changeState;
    public EntryMode serviceType;
    public CardholderVerification fundingType;
    public boolean refund;
    public boolean tipped;
    /** The tip screen's choice is in pendingAmount. */
    public boolean tipApplied;

    /**
     * Cleared by reset.
     */
    public ArrayList<String> stringLabels = new ArrayList<>();

    // payment transaction info
    public String maskedPan;
    public String cardLabel;
    public String signature;
    public String authCode;
    public String referenceNumber;
    public String entryMode;

    /**
     * applyResponse passes this and roundingMode to BigDecimal.setScale, so roundingMode is one of
     * BigDecimal's int rounding constants.
     */
    public final int scale;
    public final int roundingMode;

    /**
     * getFinalAmount adds this on top of the approved amount; commitSplit and reset set it back to
     * zero.
     */
    public BigDecimal pendingAmount = BigDecimal.ZERO;
    public boolean pinVerified;
    public boolean cashback;
    public ReaderCommType cancelState;

    /**
     * Transient, so these are null after deserialization; the add methods create them again on
     * demand.
     */
    public transient List<RefreshListener> ls;
    public transient List<CompletionListener> completionListeners;

    public TransactionData transactionData = new TransactionData();

    public String gatewayPaymentId;
    public String demonPayToken;

    public void setGatewayPaymentId(String gatewayPaymentId) {
        this.gatewayPaymentId = gatewayPaymentId;
    }

    public void setDemonPayToken(String demonPayToken) {
        this.demonPayToken = demonPayToken;
    }

    /**
     * Delegates to the session's calculate. Any exception is logged and turned into a null return,
     * which the getters treat as zero totals.
     */
    public static OrderCalculator.Totals runPayment(ContentResolver argCR, ProductListLoader argSet, long argID, OrderCalculator argSession, AmountFlags argReader, TaggedFlags terminal) {
        final OrderCalculator.Totals result;
        try {
            result = argSession.calculate(argCR, argSet, argID, argReader, terminal);
        } catch (final Exception e) {
            Logger.logException(TAG, e);
            return null;
        }
        return result;
    }

    public PaymentTransaction(long argEditedID, int scale, int roundingMode) {
        this.cartId = argEditedID;
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    /**
     * Returns false when no response has been applied yet, because the code is then null.
     */
    public boolean isApproved() {
        return "0000".equals(responseCode);
    }

    /**
     * Requires a non-null responseCode. Only an approved response with a tender amount changes the
     * amounts. Example at scale 2 with remainingAmount 50.00: approving "20" sets settledAmount to
     * 20.00 and the balance to 30.00, so split turns on and a LineItem is added, but responseCode
     * and displayName keep their old values. Approving "30" next leaves 0.00, adds a second
     * LineItem and stores the response code.
     */
    public void applyResponse(boolean refund, String maskedPan, String responseCode, String tenderAmount,
                              String reference, String label, String signature, String entryMode, String auth,
                              String serviceInfoKind, String responseText, ReaderModel changeState, ReaderCommType cancelState,
                              EntryMode serviceKind, CardholderVerification fundingType, String holderName, String signatureText, String auth1, String auth2) {

        // True only for an approved sale that leaves a positive balance. It keeps the response
        // code and display name from being overwritten.
        boolean wasLineItem = false;
        this.refund = refund;
        final boolean approved = responseCode.equals("0000");
        if (approved && tenderAmount != null) {

            this.settledAmount = new BigDecimal(tenderAmount).setScale(scale, roundingMode);
            if (!refund) {
                // The result is rescaled so the balance keeps the same scale as the settled
                // amounts.
                remainingAmount = remainingAmount.subtract(settledAmount).setScale(scale, roundingMode);
                final boolean shouldSplit = remainingAmount.doubleValue() > 0;
                // split is never set back to false here, so the payment that clears the balance
                // still records a LineItem.
                if (!split) {
                    split = shouldSplit;
                }
                wasLineItem = shouldSplit;
            } else {
                // An approved refund clears the balance and does not start a split.
                remainingAmount = BigDecimal.ZERO;
            }
        }
        // An approval that leaves an amount remaining turns the payment into a split payment
        if (split) {
            if (items.isEmpty()) {
                this.lastChangeState = changeState;
                this.lastCancelState = cancelState;
                this.serviceKind = serviceKind;
                lastLockStatus = lastStatus;
            }
            // Arguments map by position: holderName becomes label, auth2 becomes code, the card
            // label becomes description, signature becomes details, entryMode becomes receiptText
            // and responseText becomes currency.
            final LineItem item = new LineItem(lastStatus, holderName, auth2, label, signature, entryMode, settledAmount, responseText);
            items.add(item);
        }
        if (!wasLineItem) {
            this.displayName = entryMode;
            this.responseCode = responseCode;
        }
        // These fields always take the latest response, split or not. Note the mapping: signature
        // stores signatureText, authCode stores auth1 and entryMode stores serviceInfoKind.
        this.responseText = responseText;
        this.changeState = changeState;
        this.cancelState = cancelState;
        this.serviceType = serviceKind;
        this.fundingType = fundingType;
        this.maskedPan = maskedPan;
        this.cardLabel = label;
        this.holderName = holderName;
        this.signature = signatureText;
        this.authCode = auth1;
        this.referenceNumber = reference;
        this.entryMode = serviceInfoKind;
    }

    /**
     * Returns the transaction to its starting state for the same cart. It leaves cartId, scale,
     * roundingMode, session, cancelState, lastCancelState, tipApplied, the gateway id and token,
     * and both listener lists untouched.
     */
    public void reset() {
        final ReaderModel changeState = ReaderModel.UNKNOWN;
        final TenderType2 lockState = TenderType2.Unknown;
        mode = null;
        itemCount = 0;
        terminalConfig = null;
        reader = null;
        lastStatus = TenderType2.Unknown;
        this.result = null;
        pendingAmount = BigDecimal.ZERO;
        responseCode = null;
        committed = false;
        items.clear();
        this.displayName = null;
        this.pendingNote = null;
        this.responseText = null;
        this.changeState = changeState;
        round = 1;
        split = false;
        // Both fields get the same ZERO instance; BigDecimal is immutable, so sharing it has no
        // side effect.
        remainingAmount = this.settledAmount = BigDecimal.ZERO;

        serviceKind = EntryMode.Unknown;
        lastChangeState = changeState;
        lastLockStatus = lockState;
        holderName = null;
        signature = null;
        authCode = null;
        referenceNumber = null;
        entryMode = null;
        cardLabel = null;
        maskedPan = null;
        serviceType = EntryMode.Unknown;
        fundingType = CardholderVerification.Unknown;
        refund = false;
        pinVerified = false;
        cashback = false;
        tipped = false;

        transactionData.clear();
        stringLabels.clear();

        // Notify completion listeners
        if (completionListeners != null) {
            for (final CompletionListener cl : completionListeners) {
                cl.onComplete();
            }
        }

    }

    /**
     * Drops the pending amount and marks the transaction committed only when it is split.
     */
    public void commitSplit() {
        this.pendingAmount = BigDecimal.ZERO;
        this.committed = this.split;
    }

    /**
     * Needs result to be set first; without totals the map lookup throws. Like any other failure
     * here, that is logged at debug level and the method returns null. A null loader also yields
     * null.
     */
    public List<ProductItem> loadCartItems(ContentResolver cr, ProductListLoader loader) {

        List<ProductItem> items = null;
        try {
            final CartRecord record = new CartRecord(loader, cartId);
            items = (loader == null) ? null : loader.loadProducts(cr, record.recordId);

            if (items != null) {
                for (final ProductItem item : items) {
                    // Each product is matched by its unitOfMeasure: the discountsByName value is
                    // copied into taxAmount and the amountsByName value into discountAmount, both
                    // as strings.
                    if (result.discountsByName.get(item.unitOfMeasure) != null) {
                        item.taxAmount = result.discountsByName.get(item.unitOfMeasure).toString();
                    }
                    if (result.amountsByName.get(item.unitOfMeasure) != null) {
                        item.discountAmount = result.amountsByName.get(item.unitOfMeasure).toString();
                    }
                }
            }
        } catch (final Exception e) {
            Logger.log(TAG, "Failed getting cart items: " + e.getMessage(), Logger.LogLevel.DEBUG);
            return null;
        }
        return items;
    }

    /**
     * Only the background branch notifies refresh listeners, from onPostExecute on the main
     * thread. The valid-data branch sets result at once and notifies no one.
     */
    public void startTotalsCalculation(final ContentResolver cr, final Cursor cr2, final ProductListLoader argSet, final ProductRepository argRepository) {
        // With valid transaction data, its amount is used as the total
        // instead of calculating it
        if (transactionData.checkValid()) {
            result = new OrderCalculator.Totals();
            result.subtotal = new BigDecimal(transactionData.amount);
            // getApprovedAmount reads taxTotal and getTipAmount reads taxAmount, so here the
            // approved amount equals the supplied amount and the tip is zero.
            result.taxTotal = result.subtotal;
            result.rateValue = BigDecimal.ZERO;
            result.taxAmount = BigDecimal.ZERO;
        } else {
            executeAsync(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    final int sum;
                    // Every row's brand must parse as an int. Example: three rows with brands 1, 2
                    // and 2 give itemCount 5. With no repository, or a closed or empty cursor, the
                    // count is 0.
                    if (argRepository != null && cr2 != null && !cr2.isClosed() && cr2.getCount() > 0) {
                        cr2.moveToFirst();
                        int tempSum = 0;
                        do {
                            tempSum += Integer.parseInt(argRepository.toCartProduct(cr, cr2).brand);
                        } while (cr2.moveToNext());
                        cr2.moveToPrevious();
                        sum = tempSum;
                    } else {
                        sum = 0;
                    }
                    itemCount = sum;
                    // Uses session, reader and terminalConfig as they stand when the background
                    // thread reaches this line.
                    result = runPayment(cr, argSet, cartId, session, reader, terminalConfig);
                    return null;
                }

                @Override
                protected void onPostExecute(Void argVoid) {
                    notifyListeners();
                }
            });
        }
    }

    public BigDecimal getCurrentTotal() {
        // Returns the totals' discountTotal, or zero while no totals exist.
        return result == null ? BigDecimal.ZERO : result.discountTotal;
    }

    public BigDecimal getRemainingAmount() {
        // Returns the totals' rateValue, not the remainingAmount field.
        return result == null ? BigDecimal.ZERO : result.rateValue;
    }

    public BigDecimal getApprovedAmount() {
        // Returns the totals' taxTotal, or zero while no totals exist.
        return result == null ? BigDecimal.ZERO : result.taxTotal;
    }

    public BigDecimal getFinalAmount() {
        // Example: taxTotal 20.00 plus pendingAmount 3.00 gives 23.00. A null pendingAmount adds
        // nothing.
        return (pendingAmount == null) ? getApprovedAmount() : getApprovedAmount().add(pendingAmount);
    }

    public String getLastReceiptText() {
        // Both possible sources come from applyResponse's entryMode argument: the newest
        // LineItem's receiptText when there are items, otherwise displayName.
        return items.size() > 0 ? items.get(items.size() - 1).receiptText : displayName;
    }

    /**
     * Runs the listeners on the calling thread; the tasks call it from onPostExecute.
     */
    public final void notifyListeners() {
        if (ls != null) {
            for (final RefreshListener l : ls) {
                l.onRefresh();
            }
        }
    }

    public void incrementRound() {
        round++;
    }

    public final void executeAsync(AsyncTask<Void, Void, Void> t) {

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void addCompletionListener(CompletionListener cl) {
        if (completionListeners == null) {
            completionListeners = new ArrayList<>();
        }
        // Duplicates, judged by equals, are ignored, so each listener fires once per reset.
        if (!completionListeners.contains(cl)) {
            completionListeners.add(cl);
        }
    }

    public void finalizeTotals() {
        // Sets the balance that applyResponse later reduces, then notifies refresh listeners on
        // the calling thread.
        remainingAmount = getFinalAmount();
        notifyListeners();
    }

    /**
     * As an inner class, each instance also holds a reference to its enclosing transaction.
     */
    public class LineItem implements Serializable {
        public final String label;
        public final TenderType2 type;
        public final String code;
        public final String description;
        public final String details;
        public final String receiptText;
        public final BigDecimal amount;
        public final String currency;

        public LineItem(TenderType2 type, String label, String code, String description, String details,
                        String receiptText, BigDecimal amount, String currency) {
            this.label = label;
            this.type = type;
            this.code = code;
            this.description = description;
            this.details = details;
            this.receiptText = receiptText;
            this.amount = amount;
            this.currency = currency;
        }
    }

    public String getLabel() {
        // Refunds return the masked PAN; sales return the card label.
        return refund ? maskedPan : cardLabel;
    }

    public BigDecimal getTipAmount() {
        // Returns the totals' taxAmount, or zero while no totals exist.
        return result == null ? BigDecimal.ZERO : result.taxAmount;
    }

    public BigDecimal getRequestedAmount() {
        // Returns the totals' subtotal, or zero while no totals exist.
        return result == null ? BigDecimal.ZERO : result.subtotal;
    }

    public void addRefreshListener(RefreshListener listener) {
        if (ls == null) {
            ls = new ArrayList<>();
        }
        // Ignores duplicates, so a listener registered twice is notified once.
        if (!ls.contains(listener)) {
            ls.add(listener);
        }
    }

    public void removeRefreshListener(RefreshListener listener) {
        // Removes one occurrence; does nothing when the list was never created.
        if (ls != null && ls.contains(listener)) {
            ls.remove(listener);
        }
    }
}
