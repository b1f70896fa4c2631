/*
 * Runs the cash tender step. The entered tender is compared with the amount due to show change and
 * enable Next, and startCashSale sends the sale through the model's TransactionProcessor.
 * TransactionCallback2 receives the server response, unregisters itself and maps the response
 * code; it then either finishes the tender, shows the response fields, or shows the code as a
 * title. The entered amount and a pending flag are saved as AmountState and restored through
 * bindView, and a completion listener on the transaction resets both when it finishes. start needs
 * attachView first, since view7 is set only there.
 */
package app.payment.tender;

import android.text.TextUtils;

import com.allavik.player.android.threex.R;

import device.pairing.PairedDeviceStore;
import app.common.util.CommonUtils;
import app.roam.types.CardholderVerification;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ServerRequest;
import app.data.types.JsonResponses;
import app.data.payment.FieldRule;
import app.data.payment.PaymentTransaction;
import app.device.LocationHelper;
import app.device.ResourceUtils;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import payment.callback.DialogCallback;

import java.math.BigDecimal;
import java.util.Map;

public final class CashPaymentPresenter extends BasePresenter implements TipEntryView {
    public final CashPaymentModel model3;

    public BigDecimal amount;
    public boolean transactionPending;
    public PaymentInputView view7;
    /**
     * Registered for ServerRequest.Sale in startCashSale, and unregistered both when a response
     * arrives and in stop.
     */
    public final TransactionCallback2 transactionCallback = new TransactionCallback2(null);
    public final PaymentTransaction.CompletionListener onCardListener = new PaymentTransaction.CompletionListener() {
        /**
         * Reset our state when the transaction completes.
         */
        @Override
        public void onComplete() {
            CashPaymentPresenter.this.resetAmount();
        }
    };

    public CashPaymentPresenter(CashPaymentModel cashPaymentModel) {
        super(cashPaymentModel, true);
        this.amount = BigDecimal.ZERO;
        this.transactionPending = false;
        this.model3 = cashPaymentModel;
    }

    public class TransactionCallback2 extends DialogCallback<String, String> {
        public TransactionCallback2(Object obj) {
        }

        /**
         * Handles the response to the cash sale request and updates the display fields.
         *
         * @param response A {@code Map<String, String>} of response data
         */
        @Override
        public void onResponse(Map<String, String> response) {
            CashPaymentPresenter.this.transactionPending = false;
            PaymentInputView paymentInputView;
            FormattedAmount formattedAmount;
            // Unregistering first means a later Sale response does not reach this callback until
            // startCashSale registers it again.
            CashPaymentPresenter.this.model3.transactionProcessor.unregisterEventHandler(ServerRequest.Sale);
            CashPaymentPresenter.this.model3.resetRetryCount();
            PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
            CashPaymentPresenter.this.view7.hideProgress();
            String responseCode = response.get("DF39");
            // A missing code becomes "0006". It matches no case, maps to -1 and ends in
            // applyResponseData and showTitle.
            if (responseCode == null) {
                responseCode = "0006";
            }
            String cvm = response.get("DF5D");
            formattedAmount = CashPaymentPresenter.this.model3;
            // Every response, approved or not, adds its TransactionResponseJSON, or a default
            // error from JsonResponses.orDefaultError, to the transaction's labels.
            formattedAmount.item.stringLabels.add(JsonResponses.orDefaultError(response.get("TransactionResponseJSON")));
            // Any code other than "0000" first zeroes the shown amount and change and disables
            // Next, including codes that go on to authorization below.
            if (!"0000".equals(responseCode)) {
                CashPaymentPresenter.this.view7.showAmount(BigDecimal.ZERO.toPlainString());
                paymentInputView = CashPaymentPresenter.this.view7;
                formattedAmount = CashPaymentPresenter.this.model3;
                paymentInputView.setChange(formattedAmount.formatter.format(BigDecimal.ZERO), ResourceUtils.boldTypeface, CashPaymentPresenter.this.model3.context.getResources().getColor(R.color.text_amount_under));
                CashPaymentPresenter.this.view7.setNextEnabled(false);
            }
            int response_code = 0;
            // Maps the DF39 code to a case number: "0000" to 0, "2105" to 1, "2100" to 2, "2001"
            // to 3, "0005" to 4, and anything else to -1.
            switch (responseCode) {
                case "0000":
                    response_code = 0;
                    break;

                case "0005":
                    response_code = 4;
                    break;

                case "2001":
                    response_code = 3;
                    break;

                case "2100":
                    response_code = 2;
                    break;

                case "2105":
                    response_code = 1;
                    break;

                default:
                    response_code = -1;
                    break;
            }
            // Cases 0 and 1 leave the switch and reach applyAuthorization; 2 and 3 show the
            // response fields and return; 4 and -1 apply the response data and show the code. For
            // example, "2100" zeroes the display, maps to 2, falls into case 3 and ends in
            // showFields.
            switch (response_code) {
                case 0:
                    // Only an approval uses DF24 as the verification method when DF5D is missing
                    // or empty.
                    if (TextUtils.isEmpty(cvm))
                        cvm = response.get("DF24");
                    break;
                case 1:
                    break;
                case 2:
                    // fall through
                case 3:
                    CashPaymentPresenter.this.view7.showFields(response);
                    return;
                case 4:
                default:
                    CashPaymentPresenter.this.model3.applyResponseData(response);
                    CashPaymentPresenter.this.view7.showTitle(responseCode);
                    return;
            }
            // Reached only for "0000" and "2105"; the model decides from these fields whether the
            // sale is approved.
            CashPaymentPresenter.this.model3.applyAuthorization(response.containsKey("TransactionStoredWhileOffline"),
                    response.get("DF13"),
                    response.get("DF39"),
                    cvm,
                    response.get("PreviousRefundsTotal"),
                    response.get("DF3C"),
                    response.get("GatewayPaymentId"),
                    response.get("DFD0"),
                    response.get("DF70"),
                    response.get("DF29"),
                    response.get("DFD2"),
                    response.get("ReceiptPrinterDocument"),
                    null, null,
                    EntryMode.fromString(response.get("DFD6")),
                    CardholderVerification.fromString(response.get("DFE3")),
                    null, null, null,
                    response.get("DFD4"));
            // An approval finishes the tender. Otherwise the code goes to showTitle whatever its
            // value.
            if (CashPaymentPresenter.this.model3.isApproved()) {
                CashPaymentPresenter.this.view7.onDone();
                return;
            }
            CashPaymentPresenter.this.view7.showTitle(responseCode);
        }

        /**
         * Shows a card error on the view.
         *
         * @param messageType The type of message
         * @param message     A {@code String} containing the message itself
         */
        @Override
        public void onCardError(DisplayMessage messageType, String message) {
            CashPaymentPresenter.this.view7.showReceipt(messageType, message);
        }
    }

    /**
     * Called by the completion listener when the transaction finishes, so the next tender starts
     * from zero with nothing pending.
     */
    public void resetAmount() {
        this.amount = BigDecimal.ZERO;
        this.transactionPending = false;
    }

    @Override
    public void onAmountChanged(BigDecimal changedAmount) {
        String str;
        this.amount = changedAmount;
        // Change is the absolute difference from the remaining amount. With 12.50 due, an entry of
        // 20.00 gives 7.50 in normal type with Next enabled, while 10.00 gives 2.50 in bold
        // under-colour with Next disabled.
        BigDecimal changeDue = changedAmount.subtract(this.model3.item.remainingAmount).abs();
        PaymentInputView paymentInputView = this.view7;
        str = this.model3.formatter.format(changeDue);
        boolean z = changedAmount.compareTo(this.model3.item.remainingAmount) >= 0;
        if (z) {
            paymentInputView.setChange(str, ResourceUtils.normalTypeface, this.model3.context.getResources().getColor(R.color.text_amount_over));
        } else {
            paymentInputView.setChange(str, ResourceUtils.boldTypeface, this.model3.context.getResources().getColor(R.color.text_amount_under));
        }
        this.view7.setNextEnabled(z);
    }

    /**
     * Initialize display fields, show the demo or UAT mode warning and track changes made to
     * the transaction.
     */
    @Override
    public void start() {
        super.start();
        // Location updates start only while the view reports itself as not visible; stop releases
        // them under the same check.
        if (!this.view7.isVisible()) {
            this.model3.startLocationUpdates();
        }
        if (this.model3.cashOnly) {
            this.view7.showWarning(R.string.paymentinput_label_indemomode);
        } else if (this.model3.partialAuthEnabled) {
            this.view7.showWarning(R.string.paymentinput_label_inuatmode);
        }
        this.view7.setTotal(this.model3.getFormattedAmount());
        this.model3.item.addCompletionListener(this.onCardListener);
        this.view7.configureInput(this.model3.formatter, 5);
        this.view7.showAmount(this.amount.toPlainString());
    }

    @Override
    public void startCashSale() {
        // Does nothing if the entered amount is below the amount due. Otherwise the callback is
        // registered before the request is sent, so the response reaches it.
        if (this.amount.compareTo(this.model3.getAmountDue()) >= 0) {
            CashPaymentModel cashPaymentModel = this.model3;
            cashPaymentModel.transactionProcessor.registerEventHandler(ServerRequest.Sale, this.transactionCallback);
            this.view7.hideKeyboard();
            this.view7.showMessage3(cashPaymentModel.context.getString(R.string.paymentinput_progress_recording));
            CommonUtils.logLatency("Cash sale transaction started");
            this.transactionPending = true;
            final CashPaymentModel cashPaymentModel2 = this.model3;
            FieldRule fieldRule = cashPaymentModel2.item.mode;
            // A null field rule sends a null code, label and hint with required set to false;
            // latitude and longitude are sent only when forceRefund is set.
            cashPaymentModel2.transactionProcessor.processCashSale(cashPaymentModel2.item.getRequestedAmount(), cashPaymentModel2.item.getTipAmount(), cashPaymentModel2.item.terminalConfig.label, cashPaymentModel2.item.getCurrentTotal(), cashPaymentModel2.item.pendingAmount, cashPaymentModel2.item.remainingAmount, cashPaymentModel2.item.entryMode, fieldRule == null ? null : fieldRule.code, fieldRule == null ? null : fieldRule.label, fieldRule != null && fieldRule.required, cashPaymentModel2.forceRefund ? LocationHelper.latitude : null, cashPaymentModel2.forceRefund ? LocationHelper.longitude : null, cashPaymentModel2.item.loadCartItems(cashPaymentModel2.context.getContentResolver(), cashPaymentModel2.productListLoader), fieldRule == null ? null : fieldRule.hint);
        }
    }

    /**
     * Releases location updates when the view is hidden and cancels the pending sale request.
     */
    @Override
    public void stop() {
        super.stop();
        if (!this.view7.isVisible()) {
            this.model3.releaseLocation();
        }
        this.model3.transactionProcessor.unregisterEventHandler(ServerRequest.Sale);
    }

    @Override
    public void attachView(PresenterView presenterView) {
        bindView((PaymentInputView) presenterView, (AmountSource) null);
    }

    /**
     * Stores the view both in the base presenter's view field and in view7. A null source keeps
     * the current amount and pending flag, which is what every attachView does.
     */
    public void bindView(PaymentInputView view3, AmountSource amountSource) {
        this.view = view3;
        view3.attachPresenter(this);
        this.view7 = view3;
        view3.attachPresenter(this);
        if (amountSource != null) {
            this.amount = amountSource.getAmount();
            this.transactionPending = amountSource.isAllowed();
        }
    }

    @Override
    public void onStateChanged(PresenterView v, PresenterState ps) {
        bindView((PaymentInputView) v, (AmountSource) ps);
    }

    @Override
    public PresenterState getState() {
        // onStateChanged casts the state it receives back to AmountSource and restores the amount
        // and flag through bindView.
        return new AmountState(this.amount, this.transactionPending);
    }

    @Override
    public boolean isComplete() {
        // Clears the entered amount and the pending flag and always reports false.
        this.amount = BigDecimal.ZERO;
        this.transactionPending = false;
        return false;
    }
}
