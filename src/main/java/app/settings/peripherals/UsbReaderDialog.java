/*
 * Dialog fragment serving as the ConnectReaderView for connecting a reader over USB. Its host must
 * implement UsbDialogListener, and showUsbConnectionPrompt forwards to the host's onUsbRetry. The
 * presenter must be attached before onResume, which starts it on every resume; onStop stops it
 * only when one is attached. The left button asks the presenter to cancel, and
 * UsbConnectPresenterImpl dismisses the dialog in response.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;

public final class UsbReaderDialog extends BaseDialogFragment implements ConnectReaderView {

    public interface UsbDialogListener extends DialogHost   {

        void onUsbRetry();
    }

    public UsbDialogListener callback;

    public UsbConnectPresenter presenter;

    @Override
    public void showAlreadyConnectedDialog() {
        AlertDialogRequest settingsDialog = new AlertDialogRequest(
                getString(R.string.settings_connectnewreader_dialog_viausbalreadyconnected_title),
                getString(R.string.settings_connectnewreader_dialog_viausbalreadyconnected_message),
                "DIALOG_ALREADY_CONNECTED_VIA_USB");
        settingsDialog.setPositiveText(getString(R.string.settings_connectnewreader_dialog_viausbalreadyconnected_button));
        settingsDialog.setUseTransaction(false);
        // Neither touch nor back press closes the alert, leaving its single positive button as the
        // way out.
        settingsDialog.setCancelableOnTouch(false);
        settingsDialog.setCancelableOnBackPress(false);
        settingsDialog.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_connectreaderviausb, container, false);

        if(null != v) {
            setActionBarHeader(v, getString(R.string.settings_connectnewreader_dialog_viausb_title), null);

            final View buttonLeft = v.findViewById(R.id.actionbar_button_left);
            // Cancel goes through the presenter, not straight to dismiss.
            buttonLeft.setOnClickListener(ThrottledClickListener.wrap(clickedView -> {
                presenter.onCancelled();
            }));
            buttonLeft.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, so the hidden right button still holds its place in the action
            // bar.
            v.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);

            // An outside touch does not close the dialog.
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        return v;
    }

    @Override
    public void attachPresenter(UsbConnectPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void dismissView() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that lacks the listener is rethrown with its description, so the mismatch
            // fails at attach time.
            callback = (UsbDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + UsbDialogListener.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped when no presenter was attached.
        if (this.presenter != null)
            this.presenter.stop();
    }

    @Override
    public void showUsbConnectionPrompt() {
        // Hands control back to the host, which decides how to retry.
        callback.onUsbRetry();
    }
}
