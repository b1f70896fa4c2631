/*
 * Lets the user email a transaction receipt or print customer and merchant copies, and shows the
 * outcome. onAttach binds the host as ReceiptListener, and onCreateView wires the email field's
 * validation and the print rows. onActivityCreated builds the two callbacks, which onResume
 * registers and onPause removes, so events arrive only while the dialog is resumed. The send
 * button asks storage to email the receipt; a print button marks its status label as printing,
 * records that label in printTarget and asks the listener to print. PrintStatusCallback.onResponse
 * later shows a result dialog for a successful email or restyles the recorded label for a print,
 * and forwards the other responses to the listener.
 */
package app.history.dialog.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.device.AnalyticsTracker;
import app.device.InteractionWatcher;
import app.device.TextLengthValidator;
import app.common.util.CommonUtils;
import app.money.imaging.Logger;
import app.money.imaging.ReceiptBuilder;
import app.roam.model.PrinterResponse;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import device.pairing.PairedDeviceStore;
import payment.callback.DialogCallback;
import payment.callback.ProcessListener;

import java.util.Map;

public final class ReceiptDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Created in onActivityCreated and added as the preferences' printer listener in onResume.
     */
    public ReceiptSessionListener sessionListener;
    /**
     * Created in onActivityCreated; one instance handles both SendEmailReceipt and PrintReceipt
     * responses.
     */
    public PrintStatusCallback printCallback;
    public View printCustomerButton;
    public View printMerchantButton;
    public TextView customerPrintStatus;
    public TextView merchantPrintStatus;
    public TextView emailField;
    public View emailMalformedLabel;
    public View sendButton;
    public TextLengthValidator emailValidator;
    public ReceiptListener listener;
    /**
     * Id of the status label that the last showPrintingStatus set to printing. showPrintResult
     * reads it to pick the label, and it is 0 before any print.
     */
    public int printTarget;

    public interface ReceiptListener extends BaseDialogFragment.DialogHost {
        void onPrintRequested(ReceiptBuilder.CopyType copyType);
    }

    public ReceiptDialog() {
        emailValidator = new TextLengthValidator();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.history_details_receipt_dialogfragment, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(2);
        if (dialog == null) return dialog;
        final View closeButton = dialog.findViewById(R.id.actionbar_button_left);
        closeButton.setOnClickListener(ThrottledClickListener.wrap(this));
        closeButton.setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);
        setHeaderText(dialog, R.string.historydetails_dialog_receipt_title, null);
        (emailField = (TextView)dialog.findViewById(R.id.paymentreceipt_dialog_send_edittext_email)).addTextChangedListener(new InteractionWatcher(() -> resetSessionCount()));
        emailField.addTextChangedListener(new TextWatcher() {
            // Runs on every change and uses emailMalformedLabel and sendButton, which are assigned
            // further down. The field must therefore not receive text before those assignments;
            // the prefill at the end of onCreateView comes after them.
            public void afterTextChanged(final Editable editable) {
                final String text = editable.toString();
                final boolean isEmpty = text == null || text.length() == 0;
                final boolean isEmailValid = ReceiptDialog.this.emailValidator.isValid(text);
                ReceiptDialog.this.emailField.setTextColor(androidx.core.content.ContextCompat.getColor(ReceiptDialog.this.getContext(), isEmailValid ? R.color.text_default : R.color.text_error));
                // The malformed label shows only for non-empty text that the validator rejects. An
                // empty field keeps it hidden whatever isValid returns, while sendButton follows
                // isValid alone.
                ReceiptDialog.this.emailMalformedLabel.setVisibility(isEmailValid || isEmpty ? View.INVISIBLE : View.VISIBLE);
                CommonUtils.tintCompoundDrawables(ReceiptDialog.this.emailField, isEmailValid ? R.color.brand_primary : R.color.text_hint);
                ReceiptDialog.this.sendButton.setEnabled(isEmailValid);
            }
            
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        emailMalformedLabel = dialog.findViewById(R.id.paymentreceipt_dialog_send_label_emailmalformed);
        (sendButton = dialog.findViewById(R.id.paymentreceipt_dialog_send_button_send)).setOnClickListener(ThrottledClickListener.wrap(this));
        // Disabled until the validation watcher sees valid text.
        sendButton.setEnabled(false);
        printCustomerButton = dialog.findViewById(R.id.historyreceipt_button_print_customer);
        printMerchantButton = dialog.findViewById(R.id.historyreceipt_button_print_merchant);
        customerPrintStatus = (TextView)dialog.findViewById(R.id.historyreceipt_label_printstatus_customer);
        merchantPrintStatus = (TextView)dialog.findViewById(R.id.historyreceipt_label_printstatus_merchant);
        // With no paired printers, both print rows are GONE and their buttons get no click
        // listener.
        final boolean hasPrinters = !PairedDeviceStore.getPairedPrinters().isEmpty();
        setReceiptRowVisible(dialog.findViewById(R.id.historyreceipt_label_receiptforcustomer), printCustomerButton, hasPrinters);
        setReceiptRowVisible(dialog.findViewById(R.id.historyreceipt_label_receiptformerchant), printMerchantButton, hasPrinters);
        final TextView textView = emailField;
        final String email = getArguments().getString("ARGKEY_EMAILADDRESS");
        if (!TextUtils.isEmpty(email)) {
            // setText fires the watchers, so a valid prefilled address enables sendButton at once.
            textView.setText(email);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sessionListener = new ReceiptSessionListener();
        // Created here so that both exist before onResume registers them.
        printCallback = new PrintStatusCallback();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            listener = (ReceiptListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + ReceiptListener.class.getSimpleName());
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the soft keyboard however the dialog is dismissed.
        hideKeyboard();
    }

    @Override
    public void onClick(final View view) {
        // The keyboard is hidden for every click, even for ids that the switch ignores.
        hideKeyboard();
        switch (view.getId()) {
            default:
                return;
            case R.id.paymentreceipt_dialog_send_button_send: {
                final String receiptEmail = emailField.getText().toString();
                // The progress shown here is hidden at the start of
                // PrintStatusCallback.onResponse.
                listener.showProgress(getString(R.string.common_progress_generic));
                getStorage().sendEmailReceipt(getArguments().getString("ARGKEY_TRANSACTIONID"), receiptEmail);
                // Set as soon as the request is made, whether or not the email later succeeds.
                AnalyticsTracker.INSTANCE.receiptEmailedToCustomer = true;
                break;
            }
            case R.id.actionbar_button_left: {
                dismiss();
                break;
            }
            case R.id.historyreceipt_button_print_customer: {
                // Print clicks go through showPrintingStatus, which passes the copy type on to the
                // listener.
                showPrintingStatus(R.id.historyreceipt_label_printstatus_customer, ReceiptBuilder.CopyType.CUSTOMER);
                AnalyticsTracker.INSTANCE.receiptPrintedForCustomer = true;
                break;
            }
            case R.id.historyreceipt_button_print_merchant: {
                showPrintingStatus(R.id.historyreceipt_label_printstatus_merchant, ReceiptBuilder.CopyType.MERCHANT);
                AnalyticsTracker.INSTANCE.receiptPrintedForMerchant = true;
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is undone in onPause. Storage delivers SendEmailReceipt and
        // preferences deliver PrintReceipt, both to printCallback.
        getPreferences().addPrinterListener(sessionListener);
        getStorage().registerEventHandler(ServerRequest.SendEmailReceipt, printCallback);
        getPreferences().registerEventHandler(ServerRequest.PrintReceipt, printCallback);
        // Clears any status left from an earlier print and enables printing only when
        // getPreferences().canPrint().
        updateButtonStates(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferences().removePrinterListener(sessionListener);
        getStorage().unregisterEventHandler(ServerRequest.SendEmailReceipt);
        getPreferences().unregisterEventHandler(ServerRequest.PrintReceipt);
    }

    /**
     * Shows or hides a label-and-button row. Only the visible path attaches the click listener and
     * enables the button, and GONE removes the row's space.
     */
    public final void setReceiptRowVisible(final View labelRow, final View button, final boolean visible) {
        if (visible) {
            labelRow.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(ThrottledClickListener.wrap(this));
            button.setEnabled(true);
            return;
        }
        labelRow.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    public void resetSessionCount() {
        // Invoked through the InteractionWatcher on the email field; it zeroes the retries of the
        // host's screen state.
        listener.getScreenState().retries = 0;
    }

    /**
     * Both print buttons follow canPrint(). eraseStatus true hides both status labels, while
     * showPrintResult passes false so the result it just drew stays visible.
     */
    public final void updateButtonStates(final boolean eraseStatus) {
        final boolean readerPrinterReady = getPreferences().canPrint();
        this.printCustomerButton.setEnabled(readerPrinterReady);
        this.printMerchantButton.setEnabled(readerPrinterReady);
        if (eraseStatus) {
            this.customerPrintStatus.setVisibility(View.INVISIBLE);
            this.merchantPrintStatus.setVisibility(View.INVISIBLE);
        }
    }

    public final void showPrintingStatus(final int target, final ReceiptBuilder.CopyType type) {
        this.printTarget = target;
        // Only the two status label ids are accepted. Any other target returns before printing is
        // requested, even though printTarget is already set.
        final TextView textView = (target == R.id.historyreceipt_label_printstatus_customer) ? this.customerPrintStatus : ((target == R.id.historyreceipt_label_printstatus_merchant) ? this.merchantPrintStatus : null);
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        this.styleStatusLabel(textView, R.style.paymentreceipt_label_printstatus_printing, R.string.paymentreceipt_label_printstatus_printing, 0);
        // Both buttons stay disabled until showPrintResult or a ReceiptSessionListener event calls
        // updateButtonStates.
        this.printCustomerButton.setEnabled(false);
        this.printMerchantButton.setEnabled(false);
        this.listener.onPrintRequested(type);
    }

    public final void styleStatusLabel(final TextView statusLabel, final int style, final int resId, final int iconResId) {
        statusLabel.setText(resId);
        statusLabel.setTextAppearance(this.getActivity(), style);
        // iconResId 0 means no icon; an icon, when given, goes in the left slot.
        final Drawable iconDrawable = (iconResId == 0) ? null : this.getResources().getDrawable(iconResId);
        statusLabel.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
    }

    public class PrintStatusCallback extends DialogCallback<String, String> {
        /**
         * Example: result 0 styles the recorded label as successful with print_success, and any
         * other value, such as 3, uses the failed style with print_failed.
         */
        public void showPrintResult(int result) {
            final TextView statusLabel = (printTarget == R.id.historyreceipt_label_printstatus_customer) ? ReceiptDialog.this.customerPrintStatus :
                (printTarget == R.id.historyreceipt_label_printstatus_merchant ? ReceiptDialog.this.merchantPrintStatus : null);
            if (statusLabel != null) {
                int style;
                int resId;
                int iconResId;
                if (result == 0) {
                    style = R.style.paymentreceipt_label_printstatus_successful;
                    resId = R.string.paymentreceipt_label_printstatus_successful;
                    iconResId = R.drawable.print_success;
                } else {
                    style = R.style.paymentreceipt_label_printstatus_failed;
                    resId = R.string.paymentreceipt_label_printstatus_failed;
                    iconResId = R.drawable.print_failed;
                }

                styleStatusLabel(statusLabel, style, resId, iconResId);
            }
            // Runs even when printTarget matched no label. The buttons are then re-enabled
            // according to canPrint() without hiding the result.
            updateButtonStates(false);
        }

        @Override
        public void onResponse(final Map<String, String> result) {
            ReceiptDialog.this.listener.hideProgress();
            // A non-null DF5C skips both branches and goes straight to handleResponse.
            if (result.get("DF5C") == null) {
                if (RoamAction.EmailReceipt.toString().equals(result.get("DF48"))) {
                    // Only a successful email shows the result dialog and returns early, so
                    // handleResponse is not called for it. A failed email falls through to
                    // handleResponse.
                    if (CommonUtils.isDf39Zero(result)) {
                        // ARGKEY_STORED picks the stored wording instead of the sent wording.
                        final String message = ReceiptDialog.this.getArguments().getBoolean("ARGKEY_STORED")
                                ? ReceiptDialog.this.getString(R.string.historydetails_alert_receipt_title_stored)
                                : ReceiptDialog.this.getString(R.string.historydetails_alert_receipt_title_sent);
                        ResultDialogFragment.newInstance(message, null, false, R.drawable.paymentcomplete, 1).show(ReceiptDialog.this.getActivity()
                                .getSupportFragmentManager(), "dialog_result");
                        return;
                    }
                } else if (RoamAction.PrintReceipt.toString().equals(result.get("DF48"))) {
                    final String s = result.get("PrintReceiptResponseCode");
                    // A missing or non-numeric code leaves responseCode at 0, which
                    // showPrintResult styles as successful. A non-numeric code is also logged.
                    int responseCode = 0;
                    try {
                        if (s != null) {
                            responseCode = Integer.parseInt(s);
                        }
                    } catch (final NumberFormatException e) {
                        Logger.log(ReceiptDialog.class.getSimpleName(), "Error parsing: " + s, Logger.LogLevel.DEBUG);
                    }

                    // A lambda may only capture effectively final locals, and responseCode is
                    // reassigned above, so it is copied here.
                    final int responseCodeFinal = responseCode;

                    // Posted with runOnUiThread so that the label and button updates run on the UI
                    // thread, whichever thread delivers the response.
                    ReceiptDialog.this.getActivity().runOnUiThread(() -> showPrintResult(responseCodeFinal));
                }
            }
            // Print responses are forwarded too, right after their label update is posted.
            ReceiptDialog.this.listener.handleResponse(result);
        }
    }

    /**
     * Registered with the preferences in onResume. onStart2 and onStop2 both refresh the print
     * buttons and clear the status labels, while onFinish and onResult do nothing.
     */
    public class ReceiptSessionListener implements ProcessListener {
        @Override
        public void onStart2() {
            ReceiptDialog.this.updateButtonStates(true);
        }

        @Override
        public void onStop2() {
            ReceiptDialog.this.updateButtonStates(true);
        }

        @Override
        public void onFinish() { }

        @Override
        public void onResult(PrinterResponse printerResponse) { }
    }
}
