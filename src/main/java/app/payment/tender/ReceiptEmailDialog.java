/*
 * Passes the e-mail field to an InputPresenter: every text change and each resume hand it the
 * trimmed address through onInputChanged. The presenter answers through setMalformedVisible and
 * setSendEnabled. The right action bar button submits, the left cancels, and close hides the
 * keyboard and dismisses. The presenter must be attached before onResume, because onResume and the
 * listeners call it unchecked.
 */
package app.payment.tender;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;

/**
 * The customer's e-mail address for the receipt: Send is on only for a well-formed address, and a
 * malformed one is marked.
 */
public final class ReceiptEmailDialog extends BaseDialogFragment implements ReceiptEmailView, View.OnClickListener, TextWatcher {
    public InputPresenter presenter;
    public EditText addressEdit;
    public View malformedLabel;
    public View sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_receipt_email, container, false);
        setHeaderText(view, R.string.paymentreceipt_dialog_email_title, null);
        addressEdit = view.findViewById(R.id.dialog_fragment_receipt_email_address);
        malformedLabel = view.findViewById(R.id.dialog_fragment_receipt_email_label_malformed);
        sendButton = view.findViewById(R.id.actionbar_button_right);
        sendButton.setOnClickListener(ThrottledClickListener.wrap(this));
        view.findViewById(R.id.actionbar_button_left).setOnClickListener(ThrottledClickListener.wrap(this));
        addressEdit.addTextChangedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
        // Brings Send and the warning in line with text already in the field when the dialog comes
        // back.
        presenter.onInputChanged(addressEdit.getText().toString().trim());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guarded because stop can come without a presenter having been attached.
        if (presenter != null) {
            presenter.stop();
        }
    }

    @Override
    public void attachPresenter(InputPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; any view but the right button counts as cancel.
        if (v.getId() == R.id.actionbar_button_right) {
            // Trimmed as in afterTextChanged, so the address sent is the one that was checked.
            presenter.onSubmit(addressEdit.getText().toString().trim());
        } else {
            presenter.onCancel();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        presenter.onInputChanged(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void setMalformedVisible(boolean visible) {
        malformedLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    @Override
    public void close() {
        hideKeyboard();
        // Allows state loss, so the dialog still closes after the host has saved its state.
        dismissAllowingStateLoss();
    }
}
