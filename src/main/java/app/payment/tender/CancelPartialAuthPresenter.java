/*
 * Reverses a sale's partial-auth payments one at a time. start adds a dialog listener for three
 * tags in the shared ShownEventBus map, a Void reply handler on the model's storage and a
 * StorePostAuthRefund reply handler on its transactionApi; stop removes the same entries. Closing
 * the RESHOW dialog starts the chain by calling voidOrRefundNextPartialAuth. Each reply handler
 * then drops the first entry of transaction.items and asks for the next reversal until the cart is
 * empty, then clears the view. view2 must be assigned before any of these callbacks runs.
 */
package app.payment.tender;

import com.allavik.player.android.threex.R;

import app.data.types.JsonResponses;
import app.device.ShownEventBus;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import payment.callback.DialogCallback;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import device.pairing.PairedDeviceStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

// ---------------------------------------------------------------------------
// CancelPartialAuthPresenter — reverses partial-auth payments one at a time.
//
// Each Void or StorePostAuthRefund reply is handled by moving on to the next
// remaining payment until none is left.
// ---------------------------------------------------------------------------
public abstract class CancelPartialAuthPresenter<V extends ReceiptView2, S extends PaymentInputModel>
        extends BasePresenter<V, S>
        implements PaymentInputContract<V, S> {

    /**
     * Every handler dereferences this without a null check, so it must be set before start
     * registers them.
     */
    public ReceiptView2 view2;
    /**
     * The same object is passed to super and is cast to BasePaymentTenderModel everywhere below,
     * so it has to be that type at runtime.
     */
    public final CashAmountSource sale;

    public CancelPartialAuthPresenter(CashAmountSource sale, boolean isCashAllowed) {
        super(sale, isCashAllowed);
        this.sale = sale;
    }

    // Cancels the outstanding pre-authorization; called when the
    // "cancel_preauth_transaction" dialog is answered.
    public abstract void cancelPreauthTransaction();


    /* ---- Voiding ----------------------------------------------------- */

    public final DialogCallback<String, String> voidHandler =
            new VoidTransactionHandler();

    /**
     * Handles Void replies: a DF5C field or a rejected DF39 ends in onBack or showFields, and an
     * accepted void either moves to the next payment or ends the flow.
     */
    public final class VoidTransactionHandler extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            Logger.logMap("x0", null, response, LogLevel.DEBUG);
            // Records the time of this reply in the paired-device store under session_timestamp.
            PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());

            // Keep the raw transaction response.
            ((BasePaymentTenderModel) sale).transaction.stringLabels.add(JsonResponses.orDefaultError(
                    response.get("TransactionResponseJSON")));

            // A DF5C entry is handled before DF39 is read, so its DF39 value is never examined.
            if (response.get("DF5C") != null) {
                if (RoamAction.Void.toString().equals(response.get("DF48"))) {
                    if (!sale.isCashAllowed()) {
                        view2.onBack();
                    }
                } else {
                    view2.showFields(response);
                }
                return;
            }

            // Only 0000 and 2105 count as accepted; a missing DF39 goes down the rejection path.
            final String df39 = response.get("DF39");
            if (df39 == null ||
                    (!df39.equals("0000") && !df39.equals("2105"))) {
                // Server rejected; display it.
                if (RoamAction.Void.toString().equals(response.get("DF48"))) {
                    if (!sale.isCashAllowed()) {
                        view2.onBack();
                    }
                } else {
                    view2.showFields(response);
                }
            } else if (response.get("DF48").equals(RoamAction.Void.toString())) {
                // Void accepted — advance to the next payment.
                if (sale.isCashAllowed()) {
                    ((BasePaymentTenderModel) sale).transaction.items.remove(0);
                    // The emptiness check comes after the removal, so a cart holding one payment
                    // finishes here instead of asking for another reversal.
                    if (!((BasePaymentTenderModel) sale).isCartEmpty()) {
                        ((BasePaymentTenderModel) sale).voidOrRefundNextPartialAuth();
                    } else {
                        view2.clear();
                        view2.onSubmit();
                    }
                } else {
                    view2.clear();
                    // When cash is not allowed, the head item stays in transaction.items and no
                    // further reversal is requested from this branch.
                    view2.setBusy(true);
                }
            }
        }
    }

    /* ---- Refunding --------------------------------------------------- */

    public final DialogCallback<String, String> refundHandler =
            new StorePostAuthRefundHandler();

    /**
     * Handles StorePostAuthRefund replies and collects the amounts of failed refunds so they can
     * all be shown together when the cart runs out.
     */
    public final class StorePostAuthRefundHandler extends DialogCallback<String, String> {
        /**
         * This list lives as long as the handler, so failures from earlier replies are still in it
         * when the last reply arrives.
         */
        private final ArrayList<String> failedAmounts = new ArrayList<String>();
        @Override
        public void onResponse(Map<String, String> response) {
            Logger.log("x0", "StorePostAuthRefundHandler.onResponse",
                    LogLevel.DEBUG);
            final String df39 = response.get("DF39");
            // The list collects failed amounts across replies and is emptied when the flow
            // ends.
            final ArrayList<String> errors = failedAmounts;
            // A null DF39 is not recorded as a failure; only a present code other than 0000 is.
            if (df39 != null && !df39.equals("0000")) {
                String amount = response.get("DF24");
                try {
                    // For example, a DF24 of 12.5 is recorded in the formatter's output form. A
                    // null or non-numeric DF24 throws here, and the raw string, possibly null, is
                    // recorded instead.
                    amount = ((BasePaymentTenderModel) sale).formatter.format(new BigDecimal(amount));
                } catch (Exception e) {
                    // fall back to raw value
                }
                errors.add(amount);
            }

            Logger.log("x0", "SUCCESS: amount: " + response.get("DF24"),
                    LogLevel.DEBUG);

            // A reply that arrives when the cart is already empty ends the flow without removing
            // anything.
            if (((BasePaymentTenderModel) sale).isCartEmpty()) {
                view2.clear();
                if (errors.isEmpty()) {
                    view2.hideProgress();
                    Logger.log("x0", "    goBackToNewSale", LogLevel.DEBUG);
                    view2.setBusy(false);
                } else {
                    Logger.log("x0",
                            "    show failure dlg then goBackToNewSale",
                            LogLevel.DEBUG);
                    // The view gets a copy, so the clear on the next line does not empty what it
                    // shows.
                    view2.showErrors(new ArrayList<String>(errors));
                    errors.clear();
                }
                return;
            }

            ((BasePaymentTenderModel) sale).transaction.items.remove(0);
            // The first item is taken as the payment this reply answers, and the check below runs
            // again on the shortened cart.
            Logger.log("x0", "    remove [0]", LogLevel.DEBUG);
            if (((BasePaymentTenderModel) sale).isCartEmpty()) {
                view2.clear();
                if (errors.isEmpty()) {
                    view2.hideProgress();
                    Logger.log("x0", "    goBackToNewSale", LogLevel.DEBUG);
                    view2.setBusy(false);
                } else {
                    Logger.log("x0",
                            "    show failure dlg then goBackToNewSale",
                            LogLevel.DEBUG);
                    view2.showErrors(new ArrayList<String>(errors));
                    errors.clear();
                }
                return;
            }

            // More payments are left, so the next reversal is requested and its reply comes back
            // to one of these handlers.
            Logger.log("x0", "    call cancelNextPartialAuthPayment",
                    LogLevel.DEBUG);
            ((BasePaymentTenderModel) sale).voidOrRefundNextPartialAuth();
        }
    }

    /* ---- Dialog wiring ----------------------------------------------- */

    public final ShownEventBus.StatusListener dialogListener =
            new ShownEventBus.StatusListener() {
                @Override
                public void onTagFound(String tag) {
                    // Re-showing the dialog refreshes the total, the paid amount and the remaining
                    // balance from the model.
                    if ("DIALOG_CANCELPARTIALAUTH_RESHOW".equals(tag)) {
                        view2.showSummary(((BasePaymentTenderModel) sale).getFormattedTotal(),
                                ((BasePaymentTenderModel) sale).getFormattedAmount(),
                                ((BasePaymentTenderModel) sale).getRemainingBalance());
                    }
                }

                @Override
                public void onTagLost(String tag) {
                    // Dismissing the RESHOW dialog shows the cancelling message, then starts the
                    // first reversal.
                    if ("DIALOG_CANCELPARTIALAUTH_RESHOW".equals(tag)) {
                        view2.showMessage3(((BasePaymentTenderModel) sale).context.getString(R.string.common_progress_canceltransactions));
                        ((BasePaymentTenderModel) sale).voidOrRefundNextPartialAuth();
                        view2.showEmptyState();
                    } else if ("DIALOG_CANCELPARTIALAUTH_COMPLETE".equals(tag)) {
                        view2.setBusy(true);
                    } else if ("DIALOG_VOID_FAILED".equals(tag)) {
                        view2.setBusy(true);
                    } else if ("cancel_preauth_transaction".equals(tag)) {
                        // The subclass cancels the pre-authorization before the view is marked not
                        // busy.
                        cancelPreauthTransaction();
                        view2.setBusy(false);
                    }
                }

                @Override
                public void onTagError(String tag) { /* no-op */ }
            };

    @Override
    public void start() {
        super.start();

        // Keys are tag strings in a shared map, so another listener put under the same tag
        // replaces this one.
        ShownEventBus.INSTANCE.statusByTag.put("DIALOG_CANCELPARTIALAUTH_RESHOW", dialogListener);
        ShownEventBus.INSTANCE.statusByTag.put("DIALOG_CANCELPARTIALAUTH_COMPLETE", dialogListener);
        ShownEventBus.INSTANCE.statusByTag.put("cancel_preauth_transaction", dialogListener);

        ((BasePaymentTenderModel) sale).storage.registerEventHandler(ServerRequest.Void, voidHandler);
        ((BasePaymentTenderModel) sale).transactionApi.registerEventHandler(ServerRequest.StorePostAuthRefund, refundHandler);
    }

    @Override
    public void stop() {
        super.stop();

        // Removes the map entries by tag alone, which also drops any listener that replaced this
        // one.
        ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_CANCELPARTIALAUTH_RESHOW");
        ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_CANCELPARTIALAUTH_COMPLETE");
        ShownEventBus.INSTANCE.statusByTag.remove("cancel_preauth_transaction");

        ((BasePaymentTenderModel) sale).storage.unregisterEventHandler(ServerRequest.Void);
        ((BasePaymentTenderModel) sale).transactionApi.unregisterEventHandler(ServerRequest.StorePostAuthRefund);
    }
}
