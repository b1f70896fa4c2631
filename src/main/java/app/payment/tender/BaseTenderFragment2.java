/*
 * Adds the receipt and partial-authorization view callbacks to the order summary fragment. Most
 * callbacks forward to a second host interface. onAttach casts the context to it after the
 * superclass has cast the same context, so the activity must implement both OrderSummaryListener
 * and TenderFragmentListener. The other callbacks build alert dialogs, each with a fixed tag and
 * shown on the activity's fragment manager. All of them turn off cancelling by back and by outside
 * touch, so the user must press a button.
 */
package app.payment.tender;

import android.content.Context;
import android.view.MenuItem;

import com.allavik.player.android.threex.R;

import androidx.fragment.app.FragmentManager;

import app.roam.types.DisplayMessage;
import app.reader.ui.BaseFragment;
import app.history.dialog.base.AlertDialogRequest;

import java.util.List;
import java.util.Map;

public abstract class BaseTenderFragment2<P extends PaymentInputContract> extends BaseOrderSummaryFragment<P> implements ReceiptView2<P> {
    /**
     * Returned as is by isValid.
     */
    public boolean processing;
    public TenderFragmentListener listener2;

    @Override
    public void showReceipt(DisplayMessage msg, String paymentId) {
        this.listener2.sendRequest(msg, paymentId);
    }

    @Override
    public void setBusy(boolean state) {
        // The busy state is passed straight through as the input-enabled value, so true enables
        // input.
        this.listener2.setInputEnabled(state);
    }

    @Override
    public void showTitle(String message) {
        this.listener2.showMessage(message);
    }

    @Override
    public void onBack() {
        // Here onBack shows the credit-void-failed alert with only an OK button; it does not
        // navigate back.
        AlertDialogRequest alert = new AlertDialogRequest(getString(R.string.paymentinput_alert_creditvoidfailed_title),
                getString(R.string.paymentinput_alert_creditvoidfailed_message),
                "DIALOG_VOID_FAILED");
        alert.positiveText = getString(R.string.common_button_ok);
        alert.cancelableBack = false;
        alert.cancelableTouch = false;
        alert.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onCleared() {
        final String title = getString(R.string.paymenttip_dialog_canceltransaction_title);
        final String message = getString(R.string.paymenttip_dialog_canceltransaction_message);
        final String positive = getString(R.string.paymenttip_dialog_canceltransaction_button_positive);
        final String negative = getString(R.string.paymenttip_dialog_canceltransaction_button_negative);
        AlertDialogRequest alert = new AlertDialogRequest(title, message, "cancel_preauth_transaction");
        alert.positiveText = positive;
        alert.negativeText = negative;
        // useTransaction is false here, as in the other partial-auth dialogs; onBack's alert does
        // not set it.
        alert.useTransaction = false;
        alert.cancelableTouch = false;
        alert.cancelableBack = false;
        alert.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showErrors(final List<String> errors) {
        // Starts with one newline and puts another before each error, so ["A","B"] becomes
        // "\n\nA\nB" and an empty list gives just "\n".
        final StringBuilder joinedErrors = new StringBuilder("\n");
        for (String error : errors) {
            joinedErrors.append("\n").append(error);
        }

        AlertDialogRequest request = new AlertDialogRequest(getString(R.string.partialauthtransactioncancelledviarefundfailed_alert_title),
                String.format(getString(R.string.partialauthtransactioncancelledviarefundfailed_alert_message), joinedErrors.toString()),
                "DIALOG_STORE_REFUND_FAILED");
        request.positiveText = getString(R.string.partialauthtransactioncancelledviarefundfailed_alert_button);
        request.cancelableBack = false;
        request.cancelableTouch = false;
        request.useTransaction = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showSummary(String approvedAmount, String remainingAmount, String purchaseAmount) {
        Context context = getContext();
        FragmentManager fragment = getActivity().getSupportFragmentManager();
        // The message gets four arguments in the order approved, remaining, purchase, remaining,
        // so remainingAmount is passed twice; the title uses only the approved amount.
        AlertDialogRequest dialogRequest = new AlertDialogRequest(String.format(context.getString(R.string.paymentsignature_alert_partialauth_approved_title), approvedAmount), String.format(context.getString(R.string.paymentsignature_alert_partialauth_approved_message), approvedAmount, remainingAmount, purchaseAmount, remainingAmount), "DIALOG_PARTIALAUTH");
        dialogRequest.positiveText = context.getString(R.string.common_button_continue);
        dialogRequest.negativeText = context.getString(R.string.common_button_cancel);
        dialogRequest.useTransaction = false;
        dialogRequest.cancelableTouch = false;
        dialogRequest.cancelableBack = false;
        dialogRequest.show(fragment);
    }

    @Override
    public void onRetry() {
        this.listener2.onRetry2();
    }

    @Override
    public void showEmptyState() {
        this.listener2.showEmptyState();
    }

    @Override
    public void clear() {
        // Same effect as hideProgress.
        this.listener2.hideProgress();
    }

    @Override
    public void showMessage3(String message) {
        this.listener2.showProgress(message);
    }

    @Override
    public void showFields(Map<String, String> fields) {
        this.listener2.handleResponse(fields);
    }

    @Override
    public boolean isValid() {
        // Returns the processing flag; no input is validated.
        return this.processing;
    }

    @Override
    public void hideProgress() {
        this.listener2.hideProgress();
    }

    @Override
    public void onSubmit() {
        AlertDialogRequest alert = new AlertDialogRequest(getString(R.string.paymentsignature_alert_partialauthtransactioncancelled_title),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancelled_message),
                "DIALOG_CANCELPARTIALAUTH_COMPLETE");
        alert.positiveText = getString(R.string.common_button_ok);
        alert.cancelableBack = false;
        alert.cancelableTouch = false;
        alert.useTransaction = false;
        alert.show(getActivity().getSupportFragmentManager());
    }


    @Override
    public void onDone() {
        listener2.finishTender();
    }

    public void showSignatureScreen() {
        listener2.showSignatureScreen();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener2 = (TenderFragmentListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + TenderFragmentListener.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button acts like the system back button, and every other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callbacks the host activity must provide beyond ScreenHost; onAttach throws
     * ClassCastException if it does not.
     */
    public interface TenderFragmentListener extends BaseFragment.ScreenHost {
        void finishTender();

        void showMessage(String message);

        void setInputEnabled(boolean value);

        void onRetry2();

        void lockOrientationIfNeeded();

        void showEmptyState();

        void showSignatureScreen();
    }
}
