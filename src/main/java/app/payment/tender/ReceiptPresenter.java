/*
 * Drives the receipt screen after a sale: it offers print, email or both, and completes the
 * transaction once every awaited reply is in. pendingRequests holds the number of replies still
 * expected, and PrintReceiptHandler counts it down for email, StorePostAuthInfo and print replies,
 * calling completeTransaction at zero. completeTransaction either updates the screen directly or
 * sends updateTransaction, whose replies UpdateTransactionHandler walks through processor.items
 * using listIndex. For EMV contact entry it also waits for card removal, tracked in
 * emvCardRemoved. start registers handlers on the adapter's apiClient, session and logger, stop
 * removes them, and every adapter access casts saleListener to PaymentServiceAdapter.
 */
package app.payment.tender;

import android.os.Bundle;

import app.data.payment.PaymentTransaction;
import app.device.AnalyticsTracker;
import app.money.imaging.Logger;
import app.payment.RouterCallback;
import payment.callback.ProcessListener;
import payment.callback.StatusListener;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.roam.model.PrintJob;
import app.roam.model.PrinterCommandBuilder;
import app.roam.model.PrinterResponse;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ReceiptOption;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import payment.callback.DialogCallback;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;

import java.util.List;
import java.util.Map;

public class ReceiptPresenter implements CardPaymentContract {

    public SaleView view;

    /**
     * Cast to PaymentServiceAdapter wherever it is used, so it must be that type at runtime.
     */
    public final SaleListener saleListener;
    public final UpdateTransactionHandler updateTransactionHandler = new UpdateTransactionHandler();

    public final PrintReceiptHandler printReceiptHandler = new PrintReceiptHandler();
    public CardRemovalCallback cardRemovalCallback;
    /**
     * Runs resetEmvState when the processor reports completion, clearing the card-removed flag and
     * listIndex.
     */
    public final PaymentTransaction.CompletionListener completionListener = this::resetEmvState;
    public EmvCardInsertedHandler emvCardInsertedHandler;
    /**
     * Once true, start skips the removal wait, and stop hides the card prompt instead of showing
     * it.
     */
    public boolean emvCardRemoved;

    // Index of the [currently bound] list item during updating the transactions in the server side
    public int listIndex;

    // Number of receipt responses still awaited before the transaction is completed
    public int pendingRequests;

    /**
     * Listens on the logger. A connection event is taken as the card having been removed, and it
     * unregisters the wait handler and itself so the removal is handled only once.
     */
    public class CardRemovalCallback implements StatusListener {

        @Override
        public void onConnected(boolean connected) {
            ReceiptPresenter presenter = ReceiptPresenter.this;
            final PaymentServiceAdapter r = (PaymentServiceAdapter) presenter.saleListener;
            r.logger.unregisterEventHandler(ServerRequest.WaitForCardRemoval);
            r.logger.removeListener(presenter.cardRemovalCallback);

            // Card already removed
            presenter.emvCardRemoved = true;
            presenter.view.setVisible(false);
        }

        @Override
        public void onSetup(boolean started) {
            final PaymentServiceAdapter r = (PaymentServiceAdapter) ReceiptPresenter.this.saleListener;

            // Starts the removal wait when the logger finishes setup, covering the case where
            // start found it not ready.
            r.logger.startCardRemovalWait();
        }

        @Override
        public void onReady(boolean disconnected) { }

        @Override
        public void onDisconnected(boolean disconnected) {
        }

        @Override
        public void onWarning(boolean disconnected, String message) {
        }

        @Override
        public void onTransactionResult(boolean transactionSucceeded, String messageTitle, ReceiptOption receiptOption, boolean transactionApproved, String message) {

        }

        @Override
        public void onSigned(boolean transactionSucceeded) {

        }

        @Override
        public void onDeviceReady(boolean deviceReady) {

        }

        @Override
        public void onBusy(boolean deviceBusy) {

        }
    }

    /**
     * Handles WaitForCardRemoval replies; only a zero DF39, checked by CommonUtils, marks the card
     * removed and hides the prompt.
     */
    public class EmvCardInsertedHandler extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            if (CommonUtils.isDf39Zero(response)) {
                ReceiptPresenter presenter = ReceiptPresenter.this;
                presenter.emvCardRemoved = true;
                presenter.view.setVisible(false);
            }
        }
    }

    /**
     * Re-evaluates the receipt options whenever the printer starts or stops, using the adapter's
     * current ready and terminal-ready states.
     */
    public class ReceiptStateListener implements ProcessListener {
        @Override
        public void onStart2() {
            ReceiptPresenter presenter = ReceiptPresenter.this;
            final PaymentServiceAdapter r = (PaymentServiceAdapter) presenter.saleListener;

            presenter.refreshReceiptOptions(r.isReady(), r.isTerminalReady());
        }

        @Override
        public void onStop2() {
            ReceiptPresenter presenter = ReceiptPresenter.this;
            final PaymentServiceAdapter r = (PaymentServiceAdapter) presenter.saleListener;

            presenter.refreshReceiptOptions(r.isReady(), r.isTerminalReady());
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onResult(PrinterResponse result) {

        }
    }


    /**
     * Restores emvCardRemoved, listIndex and pendingRequests from the totals' isEnabled,
     * getMaxItems and getCount; a null totals object, as passed by attachView, keeps the current
     * values.
     */
    @Override
    public void onStateChanged(SaleView view, SaleTotals totals) {
        this.view = view;
        view.attachPresenter(this);
        if (totals != null) {
            this.emvCardRemoved = totals.isEnabled();
            this.listIndex = totals.getMaxItems();
            this.pendingRequests = totals.getCount();
        }
    }

    /**
     * pendingRequests is not changed here; the reply counts down whatever the chosen receipt
     * option set earlier.
     */
    @Override
    public void onEmailAddress(String emailAddress) {
        view.onRetry();

        // Reset the text in the screen
        view.showMessage(null);

        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;

        // Cache the email address for later use
        r.processor.pendingNote = emailAddress;

        // With pinVerified the address goes out as StorePostAuthInfo with the last receipt text;
        // otherwise as SendEmailReceipt with the processor label.
        if (r.processor.pinVerified) {
            final String d = r.processor.getLastReceiptText();
            r.session.storePostAuthInfoEmailAddress(d, emailAddress);
        } else {
            final String d = r.processor.getLabel();
            r.session.sendEmailReceipt(d, emailAddress);
        }
    }

    @Override
    public void onSkipEmail() {
        // Reset the text in the screen
        view.showMessage(null);

        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;

        // A receipt with a null address is sent, and one reply is awaited, only when email is
        // optional and pinVerified is false; otherwise the transaction completes at once.
        if (!r.config.emailRequired && !r.processor.pinVerified) {

            pendingRequests = 1;

            String d = r.processor.getLabel();
            r.session.sendEmailReceipt(d, null);

        } else completeTransaction(false);
    }

    @Override
    public void onPrintRequest() {
        pendingRequests = 1;
        view.onRefresh();

        printReceipt();
    }

    @Override
    public void onSendAndPrintRequest() {
        // Two replies are awaited. If the print reply comes first, the count goes 2 to 1 and the
        // email reply then calls completeTransaction(false); in the other order the print reply
        // calls completeTransaction(true).
        pendingRequests = 2;
        view.onSendAndPrintStarted();

        printReceipt();

        view.showEmailDialog();
    }

    @Override
    public void onEmailOnly() {
        pendingRequests = 1;

        view.showEmailDialog();
    }

    /**
     * Packs the three fields that onStateChanged reads back.
     */
    @Override
    public SaleTotals getState() {
        return new ReceiptState(emvCardRemoved, listIndex, pendingRequests);
    }

    @Override
    public void start() {
        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;
        final EntryMode t = r.processor.serviceType;
        final boolean enabled = r.enabled;

        // The removal callbacks are created only for EMV contact entry while enabled and the card
        // is still in; start attaches them further down under the same test.
        if (t == EntryMode.EMVContact && enabled && !emvCardRemoved) {
            /* If the card has been removed since the start of this activity,
             * an event will let us know. */
            this.cardRemovalCallback = new CardRemovalCallback();
            this.emvCardInsertedHandler = new EmvCardInsertedHandler();

            if (r.logger.isReady()) {
                r.logger.startCardRemovalWait();
            }
        }

        final boolean approved = r.processor.isApproved();
        final String formatted = r.formatter.format(r.processor.getFinalAmount());
        view.showStatus(approved, formatted);

        boolean enableView = false;

        // Autoprint enabled
        if (r.isTerminalReady()) {
            // The view is set busy only when the terminal is ready and at least one printer is
            // paired.
            enableView = !PairedDeviceStore.getPairedPrinters().isEmpty();
        }
        view.setBusy(enableView);

        if (!PairedDeviceStore.getPairedPrinters().isEmpty()) {
            view.showLoading();
            view.setEnabled(!r.isTerminalReady());
        } else {
            view.onSubmit();
        }

        // Autoprint enabled
        if (r.isTerminalReady()) {
            view.onResumeSale();
        }

        // One handler serves print, email and StorePostAuthInfo replies and tells them apart by
        // the DF48 action.
        r.apiClient.registerEventHandler(ServerRequest.PrintReceipt, printReceiptHandler);
        r.session.registerEventHandler(ServerRequest.SendEmailReceipt, printReceiptHandler);
        r.session.registerEventHandler(ServerRequest.StorePostAuthInfo, printReceiptHandler);
        r.session.registerEventHandler(ServerRequest.UpdateTransaction, updateTransactionHandler);

        r.apiClient.addPrinterListener(stateListener);

        // The card prompt shows only while emvCardRemoved is false.
        if (t == EntryMode.EMVContact && enabled) {
            if (!emvCardRemoved) {
                r.logger.registerEventHandler(ServerRequest.WaitForCardRemoval, emvCardInsertedHandler);
                r.logger.addListener(cardRemovalCallback);
            }
            view.setVisible(!emvCardRemoved);
        }

        refreshReceiptOptions(r.isReady(), r.isTerminalReady());
        r.processor.addCompletionListener(completionListener);
    }

    /**
     * Builds the receipt text by joining each line item's currency field with no separator, for
     * example items with X and Y give XY; with no items it uses the processor's responseText.
     * Nothing is printed when the printer is unavailable.
     */
    public final void printReceipt() {
        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;

        final List<PaymentTransaction.LineItem> list = r.processor.items;
        String text;
        if (!list.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (PaymentTransaction.LineItem lineItem : list) {
                sb.append(lineItem.currency);
            }
            text = sb.toString();
        } else text = r.processor.responseText;

        if (r.apiClient.isPrinterAvailable()) {
            final PrintJob j = PrinterCommandBuilder.buildJob(text, r.apiClient.printerMode);

            if (r.apiClient.isPrinterAvailable()) {
                r.apiClient.printReceipt(j);
            }
        }
    }

    @Override
    public void stop() {
        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;

        r.apiClient.unregisterEventHandler(ServerRequest.PrintReceipt);
        r.session.unregisterEventHandler(ServerRequest.SendEmailReceipt);
        r.session.unregisterEventHandler(ServerRequest.StorePostAuthInfo);
        r.session.unregisterEventHandler(ServerRequest.UpdateTransaction);

        r.apiClient.printerListeners.remove(stateListener);

        final EntryMode t = r.processor.serviceType;
        final boolean enabled = r.enabled;
        if (t == EntryMode.EMVContact) {
            if (enabled) {
                r.logger.unregisterEventHandler(ServerRequest.WaitForCardRemoval);
            }
            // A card still inserted at stop leaves the prompt visible and detaches the removal
            // callback.
            if (!emvCardRemoved) {
                view.setVisible(true);
                r.logger.removeListener(cardRemovalCallback);
            }
        }

        if (emvCardRemoved) {
            view.setVisible(false);
        }
    }

    @Override
    public void attachView(SaleView v) {
        onStateChanged(v, null);
    }

    /**
     * processor.tipped works as a one-shot flag: the first call made while ready with the printer
     * available auto-prints and sets it, and later calls do not print again.
     */
    public final void refreshReceiptOptions(boolean ready, boolean printerAvailable) {

        if (ready)
        {
            view.setEnabled(!printerAvailable);
            if (printerAvailable)
            {
                final PaymentServiceAdapter r = (PaymentServiceAdapter) saleListener;
                final boolean tipped = r.processor.tipped;
                r.processor.tipped = true;

                if (!tipped)
                {
                    printReceipt();
                    view.onCancel();
                }
            }
        }
        else {
            view.setEnabled(false);
        }

        // Runs on every path, whatever the ready state.
        view.onBack();
    }

    /**
     * With pinVerified the screen is updated locally, and the flag picks totals or the empty cart.
     * Otherwise an updateTransaction request is sent, and UpdateTransactionHandler continues from
     * its reply.
     */
    public final void completeTransaction(boolean skipCheckPinVerified) {
        final PaymentServiceAdapter r = (PaymentServiceAdapter) this.saleListener;
        if (r.processor.pinVerified) {

            view.clear();
            if (skipCheckPinVerified)
                view.showTotals();
            else
                view.showEmptyCart();

        } else {
            final String d = r.processor.getLabel();
            final String note = r.processor.pendingNote;
            r.updateTransaction(d, note);
        }
    }

    /**
     * Zeroing listIndex makes the next update walk start from the first item.
     */
    public final void resetEmvState() {
        this.emvCardRemoved = false;
        listIndex = 0;
    }

    public ReceiptPresenter(SaleListener saleView) {
        this.saleListener = saleView;
    }

    public final ReceiptStateListener stateListener = new ReceiptStateListener();

    /**
     * Reacts only when DF5C is absent; a response carrying DF5C is shown as fields and leaves
     * pendingRequests unchanged.
     */
    public final class PrintReceiptHandler extends DialogCallback<String, String> {

        @Override
        public void onCardError(DisplayMessage message, String text) {
            view.showMessage(text);
        }

        @Override
        public void onResponse(Map<String, String> response) {
            Logger.debugMap(PrintReceiptHandler.class.getName(), response);

            if (response.get("DF5C") == null) {
                final RoamAction action;
                if (response.containsKey("DF48")) {
                    action = RoamAction.fromString(response.get("DF48"));
                } else action = RoamAction.Unknown;

                if (RoamAction.EmailReceipt == action ||
                    RoamAction.StorePostAuthInfo == action) {
                    // The decrement happens before the compare, so a count of 1 reaches zero on
                    // this reply and completes the transaction.
                    if (--pendingRequests == 0) {
                        completeTransaction(false);
                    }
                } else if (RoamAction.PrintReceipt == action) {
                    // A missing or non-numeric PrintReceiptResponseCode stays 0 and is treated as
                    // success.
                    int code = 0;
                    final String requestedCode = response.get("PrintReceiptResponseCode");
                    if (requestedCode != null) {
                        try {
                            code = Integer.parseInt(requestedCode);
                        } catch (NumberFormatException e) {}
                    }
                    if (code == 0) {
                        view.onDone();
                    } else {
                        view.hideLoading();
                    }

                    // Logs a Print_Receipt analytics event recording the result and whether the
                    // terminal was ready.
                    final boolean success = (0 == code);
                    final boolean autoPrint = ((PaymentServiceAdapter) saleListener).isTerminalReady();
                    Bundle bundle = new Bundle();
                    bundle.putString("RESULT", success ? "Success" : "Failure");
                    bundle.putString("Auto_Print", autoPrint ? "True" : "False");
                    AnalyticsTracker.INSTANCE.analytics.logEvent("Print_Receipt", bundle);

                    if (--pendingRequests == 0) {
                        completeTransaction(true);
                    }
                }
            } else {
                view.showFields(response);
            }
        }
    }

    /**
     * Sends one updateTransaction per line item. With three items and listIndex 0, the next three
     * replies send items 0, 1 and 2, and the fourth, with listIndex at 3, shows the empty cart.
     */
    public final class UpdateTransactionHandler extends DialogCallback<String, String> {

        @Override
        public void onCardError(DisplayMessage message, String text) {
            view.showMessage(text);
        }

        @Override
        public void onResponse(Map<String, String> response) {
            Logger.debugMap(UpdateTransactionHandler.class.getName(), response);

            if (response.get("DF5C") == null) {
                final PaymentServiceAdapter r = (PaymentServiceAdapter) saleListener;
                // Goes one by one while updating the transactions in the server side
                final List<PaymentTransaction.LineItem> list = r.processor.items;
                if (!list.isEmpty() && listIndex < list.size()) {
                    final String d = list.get(listIndex).description;
                    final String note = r.processor.pendingNote;
                    r.updateTransaction(d, note);
                    listIndex++;
                } else {
                    view.clear();
                    view.showEmptyCart();
                }
            } else {
                // An error response stops the walk and leaves listIndex where it was.
                view.clear();
                view.showFields(response);
            }
        }
    }
}
