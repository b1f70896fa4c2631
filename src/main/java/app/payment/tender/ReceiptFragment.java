/*
 * Receipt screen where the user can email, print, do both, or skip a receipt, and that then shows
 * the outcome. onCreateView inflates the layout and binds the views. It routes all four buttons
 * through throttled click wrappers to onClick, which hands each choice to the presenter. The
 * presenter is started in onResume and stopped in onPause, so attachPresenter must run before the
 * fragment resumes. The presenter drives the screen back through the SaleView callbacks, which
 * toggle buttons and write printing, success or failure into the status label that
 * getActiveStatusView picks.
 */
package app.payment.tender;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;
import app.money.imaging.Logger;
import device.util.DeviceUtils;

import java.util.Map;

public final class ReceiptFragment extends BaseFragment implements View.OnClickListener, SaleView {
    public static final String TAG = ReceiptFragment.class.getSimpleName();
    public View sendButton;
    public View autoPrintLayout;
    public TextView autoPrintStatus;
    public View printButton;
    public TextView printStatus;
    public View sendAndPrintButton;
    public TextView sendAndPrintStatus;
    public ViewFlipper headerFlipper;
    /**
     * Host activity, cast in onAttach; it must implement ReceiptListener or attach throws.
     */
    public ReceiptListener listener;
    public TextView noReceiptLabel;
    public CardPaymentContract presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause", Logger.LogLevel.DEBUG);
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
        Logger.log(TAG, "onResume", Logger.LogLevel.DEBUG);
    }

    @Override
    public void attachPresenter(CardPaymentContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading() {
        // Makes the print and send-and-print buttons visible; onSubmit removes them again with
        // GONE.
        this.printButton.setVisibility(View.VISIBLE);
        this.sendAndPrintButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // Marks the chosen status label as failed, with the failure style, text and icon.
        applyStatus(getActiveStatusView(),
                R.style.paymentreceipt_label_printstatus_failed,
                R.string.paymentreceipt_label_printstatus_failed,
                R.drawable.print_failed);
    }

    @Override
    public void onCancel() {
        // Shows the printing state on the auto-print label, whichever label is active.
        setPrintingStatus(autoPrintStatus);
    }

    @Override
    public void showTotals() {
        // Tells the host to continue after a 500 millisecond delay; showEmptyCart does the same at
        // once.
        DeviceUtils.postDelayed2(() -> listener.onContinue(), 500);
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.paymentreceipt_title);
    }

    @Override
    public void onRefresh() {
        // The button stays disabled while printing; in this class only setEnabled(true) turns it
        // back on.
        printButton.setEnabled(false);
        setPrintingStatus(printStatus);
        printStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void clear() {
        listener.hideProgress();
    }

    @Override
    public void showEmptyCart() {
        listener.onContinue();
    }

    @Override
    public void onSendAndPrintStarted() {
        sendAndPrintButton.setEnabled(false);
        setPrintingStatus(sendAndPrintStatus);
        sendAndPrintStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean state) {
        // The enabled state of the two status labels decides which label getActiveStatusView
        // returns.
        printButton.setEnabled(state);
        printStatus.setEnabled(state);
        sendAndPrintButton.setEnabled(state);
        sendAndPrintStatus.setEnabled(state);
    }

    @Override
    public void showMessage(String message) {
        listener.showProgress(message);
    }

    @Override
    public void setVisible(boolean visible) {
        if (headerFlipper != null) {
            if (visible) {
                headerFlipper.startFlipping();
            } else {
                headerFlipper.stopFlipping();
                // Stopping alone would leave the current child showing, so the flipper is also
                // reset to its first child.
                headerFlipper.setDisplayedChild(0);
            }
        }
    }

    @Override
    public boolean shouldHideToolbar() {
        return true;
    }

    @Override
    public void onResumeSale() {
        noReceiptLabel.setText(R.string.paymentreceipt_button_noemailreceipt);
    }


    @Override
    public void showFields(Map<String, String> fields) {
        listener.handleResponse(fields);
    }

    public final TextView getActiveStatusView() {
        // Order of choice: the print label if enabled, else the send-and-print label if enabled,
        // else the auto-print label. For example, after setEnabled(false) both checks fail and the
        // auto-print label is returned.
        return printStatus.isEnabled() ? printStatus :
                (sendAndPrintStatus.isEnabled() ? sendAndPrintStatus : autoPrintStatus);
    }

    @Override
    public void showStatus(boolean approved, String message) {
        // Both views are looked up inside the header flipper on each call, so onCreateView must
        // already have bound headerFlipper.
        ImageView statusImage = headerFlipper.findViewById(R.id.paymentreceipt_image_transactionresult);
        statusImage.setImageResource(approved ? R.drawable.paymentsuccess
                : R.drawable.paymentdeclined);
        TextView statusMessage =
                headerFlipper.findViewById(R.id.paymentreceipt_label_headeramount);
        statusMessage.setText(message);
    }

    public final void setPrintingStatus(TextView text) {
        applyStatus(text,
                R.style.paymentreceipt_label_printstatus_printing,
                R.string.paymentreceipt_label_printstatus_printing,
                0);
    }

    public final void applyStatus(TextView text, int style, int stringResource, int drawableId) {
        // Posted to the UI thread so presenter callbacks from other threads can update the label;
        // text, style and icon are all set in that one posted block.
        getActivity().runOnUiThread(() -> {
            text.setText(stringResource);
            text.setTextAppearance(getActivity(), style);
            // A drawableId of 0 means no icon, which is how setPrintingStatus clears an earlier
            // success or failure icon.
            Drawable icon = drawableId == 0 ? null : getResources().getDrawable(drawableId);
            text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        });
    }

    @Override
    public void onBack() {
        // INVISIBLE keeps the labels' layout space, unlike the GONE that onSubmit uses for the
        // buttons.
        printStatus.setVisibility(View.INVISIBLE);
        sendAndPrintStatus.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSubmit() {
        printButton.setVisibility(View.GONE);
        sendAndPrintButton.setVisibility(View.GONE);
    }

    @Override
    public void onDone() {
        applyStatus(getActiveStatusView(),
                R.style.paymentreceipt_label_printstatus_successful,
                R.string.paymentreceipt_label_printstatus_successful,
                R.drawable.print_success);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener = (ReceiptListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + ReceiptListener.class);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click first hides the keyboard; ids other than the four buttons do nothing more.
        this.hideKeyboard();
        int i = view.getId();
        if (i == R.id.paymentreceipt_button_send) {
            this.presenter.onEmailOnly();
        } else if (i == R.id.paymentreceipt_button_print) {
            this.presenter.onPrintRequest();
        } else if (i == R.id.paymentreceipt_button_send_print) {
            this.presenter.onSendAndPrintRequest();
        } else if (i == R.id.paymentreceipt_button_noreceipt) {
            this.presenter.onSkipEmail();
        }

    }

    @Override
    public void setBusy(boolean state) {
        // When busy, the auto-print layout is shown; otherwise it is taken out of the layout with
        // GONE.
        autoPrintLayout.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not attached, using the activity's inflater and not the
        // one passed in; the root is returned for the framework to attach.
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_receipt, null,
                false);
        root.setFocusableInTouchMode(true);
        sendButton = root.findViewById(R.id.paymentreceipt_button_send);
        autoPrintLayout = root.findViewById(R.id.paymentreceipt_layout_autoprint);
        printButton = root.findViewById(R.id.paymentreceipt_button_print);
        sendAndPrintButton = root.findViewById(R.id.paymentreceipt_button_send_print);
        autoPrintStatus = root.findViewById(R.id.paymentreceipt_label_autoprintstatus);
        printStatus = root.findViewById(R.id.paymentreceipt_label_printstatus);
        sendAndPrintStatus = root.findViewById(R.id.paymentreceipt_label_sendandprintstatus);
        headerFlipper = root.findViewById(R.id.paymentreceipt_layout_header);
        View noReceiptButton = root.findViewById(R.id.paymentreceipt_button_noreceipt);
        // Every button shares this fragment as its handler through a throttled wrapper, so onClick
        // tells them apart by view id.
        this.sendButton.setOnClickListener(ThrottledClickListener.wrap(this));
        noReceiptButton.setOnClickListener(ThrottledClickListener.wrap(this));
        printButton.setOnClickListener(ThrottledClickListener.wrap(this));
        sendAndPrintButton.setOnClickListener(ThrottledClickListener.wrap(this));
        // Only onResumeSale writes to this label.
        noReceiptLabel = root.findViewById(R.id.paymentreceipt_buttonlabel_noreceipt);
        return root;
    }

    @Override
    public void onRetry() {
        // Only the send button is disabled, and nothing in this class enables it again.
        this.sendButton.setEnabled(false);
    }

    @Override
    public void showEmailDialog() {
        ReceiptEmailDialog emailDialog = new ReceiptEmailDialog();
        // A new dialog instance is made on each call and shown under a fixed tag.
        emailDialog.show(getActivity().getSupportFragmentManager(), "DIALOG_SENDEMAILRECEIPT");
    }

    /**
     * Host callbacks beyond ScreenHost; showTotals calls onContinue after its delay, and
     * showEmptyCart calls it directly.
     */
    public interface ReceiptListener extends BaseFragment.ScreenHost {
        void onContinue();
    }
}
