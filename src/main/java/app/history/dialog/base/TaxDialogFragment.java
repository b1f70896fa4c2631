/*
 * Edits a tax percentage passed in the arguments and hands the parsed value to a subclass through
 * onTaxChanged. onCreateView prefills the amount and stores a scaled copy of the original value.
 * onTaxInputChanged keeps confirm enabled only while the text differs from that original, and
 * onClick normalizes and parses the text before reporting and dismissing. The host activity must
 * implement DialogHost.
 */
package app.history.dialog.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.common.text.StringUtils;
import app.common.util.CommonUtils;
import app.device.InteractionWatcher;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.CurrencyUtils;
import app.reader.ui.SessionState;
import app.reader.ui.ThrottledClickListener;

import java.math.BigDecimal;

public abstract class TaxDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener {

    public View confirmButton;
    public EditText amountInput;
    public DialogHost callback;
    /**
     * The argument value rounded half-up to CommonUtils.decimalPlaces; each edit is compared
     * against it.
     */
    public BigDecimal originalTax;

    public abstract void onTaxChanged(BigDecimal value);

    public void onTaxInputChanged() {

        SessionState status = callback.getScreenState();
        status.retries = 0;

        String taxText = amountInput.getText().toString();

        boolean enable = true;

        try {
            taxText = taxText.replace("%", "");
            BigDecimal taxValue = new BigDecimal(taxText);
            // BigDecimal.equals also compares scale: if originalTax is 7.50, typing "7.5%" parses
            // to 7.5 and still enables confirm.
            enable = !taxValue.equals(originalTax);
        } catch (Exception e) {
            // unparsable input leaves the button enabled
        }

        confirmButton.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
// Both buttons dismiss, but only the right one reports a value; clicks from any other view return
// without dismissing.
if (R.id.actionbar_button_left == id) {
    hideKeyboard();
}
else if (R.id.actionbar_button_right == id) {
    hideKeyboard();
    if (!amountInput.getText().toString().matches(".*\\d.*")) {
        amountInput.setText("0");
    } else if (CurrencyUtils.endsWithDecimalSeparator(amountInput.getText().toString())) {
        String decim;
        decim = amountInput.getText().toString();
        amountInput.setText(decim.substring(0, decim.length() - 1));
    }
    BigDecimal taxValue = AmountTextWatcher.parseCurrency(amountInput.getText().toString());
    onTaxChanged(taxValue);
} else return;
this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_tax, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View left = view.findViewById(R.id.actionbar_button_left);
        left.setOnClickListener(ThrottledClickListener.wrap(this));
        left.setVisibility(View.VISIBLE);

        confirmButton = view.findViewById(R.id.actionbar_button_right);
        confirmButton.setOnClickListener(ThrottledClickListener.wrap(this));
        confirmButton.setVisibility(View.VISIBLE);

        setActionBarHeader(view,
                getString(R.string.settings_transactions_dialog_edittax_title),
                "edit_tax_title");

        Bundle intent = getArguments();
        // The arguments must hold a BigDecimal under "argkey_taxamount"; without it this line
        // throws.
        BigDecimal taxValue = (BigDecimal) intent.getSerializable("argkey_taxamount");
        originalTax = taxValue.setScale(CommonUtils.decimalPlaces, BigDecimal.ROUND_HALF_UP);

        amountInput = (EditText) view.findViewById(R.id.dialog_fragment_tax_amount);
        InteractionWatcher listener;
        listener = new InteractionWatcher(this::onTaxInputChanged);
        // The watcher is attached before the prefill, so onTaxInputChanged runs for the initial
        // text and sets confirm from it. This relies on callback having been set in onAttach.
        amountInput.addTextChangedListener(listener);
        CommonUtils.setDecimalFormatter(amountInput);

        amountInput.setText(CommonUtils.formatPercent(taxValue));
        // Puts the cursor at the end of the prefilled text.
        amountInput.setSelection(amountInput.getText().length());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (DialogHost) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", DialogHost.class));
        }
    }
}
