/*
 * Collects a refund amount, prefilled and formatted from the arguments, and hands it to the host
 * together with the original transaction's details. onCreate copies the transaction type, tender
 * type and ids from the arguments into fields, and onAttach binds the host as RefundListener.
 * onCreateView wires the amount field so that the right action-bar button is enabled only for a
 * parsed amount above zero. Tapping that button calls submitRefund with the field text and the
 * stored fields, then hides the keyboard and dismisses; the left button only hides the keyboard
 * and dismisses.
 */
package app.history.dialog.detail;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.device.InteractionWatcher;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.CurrencyUtils;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;

import java.math.BigDecimal;

public final class RefundDialog extends BaseDialogFragment implements View.OnClickListener {
    public RefundListener listener;
    public EditText amountInput;
    public ImageView refundButton;
    /**
     * These five fields are set in onCreate from the arguments and stay null when there are no
     * arguments.
     */
    public RoamAction transactionType;
    public TenderType2 tenderType;
    public String terminalId;
    public String gatewayId;
    public String paymentId;

    public interface RefundListener extends BaseFragment.ScreenHost {
        void submitRefund(final String refundAmount, final String currencyCode, final RoamAction txnType, final TenderType2 tenderType,
                                 final String terminalId, final String gatewayId, final String paymentId);
    }

    public RefundDialog() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View dialog = getActivity().getLayoutInflater().inflate(R.layout.history_details_refund_dialogfragment, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(2);
        final View closeButton = dialog.findViewById(R.id.actionbar_button_left);
        closeButton.setOnClickListener(ThrottledClickListener.wrap(this));
        closeButton.setVisibility(View.VISIBLE);
        setHeaderText(dialog, R.string.historydetails_dialog_refund_title, null);
        (refundButton = (ImageView)dialog.findViewById(R.id.actionbar_button_right)).setOnClickListener(ThrottledClickListener.wrap(this));
        refundButton.setVisibility(View.VISIBLE);
        refundButton.setImageResource(R.drawable.go_selector);
        amountInput = (EditText)dialog.findViewById(R.id.historydetails_dialog_refund_edittext_refund);
        final String currencyCode = getArguments().getString("argkey_currencycode");
        final BigDecimal startingAmount = (BigDecimal)getArguments().getSerializable("argkey_amount");
        // The formatter comes from the currency code argument; the same code is read again on
        // every edit and on submit.
        final AmountTextWatcher amountTextWatcher = new AmountTextWatcher(amountInput, 1, startingAmount, 4, CurrencyUtils.formatterForCode(currencyCode));
        amountInput.addTextChangedListener(amountTextWatcher);
        amountInput.addTextChangedListener(new InteractionWatcher(() -> resetSessionCount()));
        amountInput.addTextChangedListener(new TextWatcher() {
            // Re-parses the whole field on each change. A null parse result or an amount of zero
            // or less disables refundButton; for example, text that parses to 0 leaves it
            // disabled.
            public void afterTextChanged(final Editable s) {
                final String currencyCode = RefundDialog.this.getArguments().getString("argkey_currencycode");
                final BigDecimal amount = CurrencyUtils.parseAmount(CurrencyUtils.formatterForCode(currencyCode), RefundDialog.this.amountInput.getText().toString());
                RefundDialog.this.refundButton.setEnabled(amount != null && amount.compareTo(BigDecimal.ZERO) > 0);
            }
            
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        // Set after all three watchers are registered, so the formatter and the enable check both
        // run once on the starting amount. The cursor then moves to the end of the text.
        amountInput.setText(startingAmount.toString());
        amountInput.setSelection(amountInput.getText().length());
        return dialog;
    }

    public void resetSessionCount() {
        // Zeroes the retries of the host's screen state; called through the amount field's
        // InteractionWatcher.
        listener.getScreenState().retries = 0;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host without RefundListener fails attachment with a ClassCastException naming its
            // class.
            listener = (RefundListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + RefundListener.class.getSimpleName());
        }
    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (R.id.actionbar_button_right == viewId) {
            // Passes the field text as shown rather than a parsed BigDecimal, together with the
            // fields read in onCreate.
            this.listener.submitRefund(
                    this.amountInput.getText().toString(),
                    this.getArguments().getString("argkey_currencycode"),
                    transactionType,
                    tenderType,
                    terminalId,
                    gatewayId,
                    paymentId);
        } else if (R.id.actionbar_button_left != viewId) {
            // Clicks from other views return here. Submit and close both fall through to hide the
            // keyboard and dismiss.
            return;
        }
        this.hideKeyboard();
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The enum fields arrive as ordinals: a missing key gives 0 and so the first constant,
            // and an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
            transactionType = RoamAction.values()[args.getInt("argkey_transactiontype", 0)];
            tenderType = TenderType2.values()[args.getInt("argkey_tendertype", 0)];
            terminalId = args.getString("argkey_terminalid");
            gatewayId = args.getString("argkey_gatewayid");
            paymentId = args.getString("argkey_paymentid");
        }
    }
}
