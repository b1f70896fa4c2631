/*
 * Edits a discount held as a TaggedFlags, either as a fixed currency amount or as a whole
 * percentage, and hands the result to a subclass through onDiscountChanged. onCreateView restores
 * the discount from saved state or the arguments, falls back to the merchant default, and fills
 * the title and amount inputs. A ViewFlipper toggles the mode and swaps which AmountTextWatcher
 * formats the amount. Confirm normalizes the text, builds the discount from the inputs and
 * dismisses, while onSaveInstanceState serializes the same built discount for the next restore.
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allavik.player.android.threex.R;

import app.common.text.StringUtils;
import app.common.util.CommonUtils;
import app.data.types.Scales;
import app.device.InteractionWatcher;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.CurrencyUtils;
import app.reader.ui.SessionState;
import app.reader.ui.ThrottledClickListener;
import app.settings.flags.CurrencyInfo;
import app.settings.flags.variant.TaggedFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public abstract class DiscountDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener {


    /**
     * Key for the Java-serialized discount bytes; restoreDiscount reads it from either the saved
     * state or the arguments.
     */
    private static final String ARGKEY_DISCOUNT_CONFIG = "ARGKEY_DISCOUNT_CONFIG";

    public View confirmButton;

    public EditText titleInput;

    public EditText amountInput;

    public ViewFlipper typeFlipper;

    public DialogHost callback;
    /**
     * Current discount: its visible flag marks fixed-amount mode, label holds the title and tag
     * holds the amount text. buildDiscount writes into this same object.
     */
    public TaggedFlags discount;


    /**
     * Needs the views from onCreateView, and returns the mutated discount field itself, not a new
     * object.
     */
    public final TaggedFlags buildDiscount() {
        String discountText = amountInput.getText().toString();
        discount.setVisible(typeFlipper.getCurrentView().getId() == R.id.fixed);
        discount.setLabel (titleInput.getText().toString());
        // A fixed amount is parsed with the currency format. A percentage with no digit is taken
        // as "0"; otherwise it is stripped to a number and must then parse as a BigDecimal, or
        // this throws NumberFormatException.
        discount.setTag(discount.visible ?
                CurrencyUtils.parseAmount(getDecimalFormat(), discountText).toString() :
                !discountText.matches(".*\\d.*") ? "0" :
                new BigDecimal(CurrencyUtils.stripToNumber(discountText)).toString()
        );
        return discount;
    }
    public abstract void onDiscountChanged(TaggedFlags value);


    /**
     * Called on any text change in either input after setup; it resets the host screen state's
     * retry count and enables confirm, which starts out disabled.
     */
    public void onInputChanged() {

        SessionState status = callback.getScreenState();
        status.retries = 0;

        confirmButton.setEnabled(true);
    }

    /**
     * A non-null bundle must carry the serialized discount under ARGKEY_DISCOUNT_CONFIG; a missing
     * entry or unreadable bytes end in a RuntimeException. The merchant default applies only when
     * no bundle is given and no discount is set yet.
     */
    public final void restoreDiscount(Bundle entryOptional) {
        if (entryOptional != null) {
            Serializable object;
            try {
                byte[] ser = entryOptional.getByteArray(ARGKEY_DISCOUNT_CONFIG);
                ByteArrayInputStream b = new ByteArrayInputStream(ser);
                ObjectInputStream o = new ObjectInputStream(b);
                object = (Serializable) o.readObject();
                o.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            discount = ((TaggedFlags)
                    object);
        }
        if (discount == null) {
            discount = getNumberFormatConfig().getDiscount();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
// Left closes without reporting anything; right reports and then closes.
if (R.id.actionbar_button_left == id) {
    hideKeyboard();
    this.dismiss();
}
else if (R.id.actionbar_button_right == id) {
    hideKeyboard();
    // Example: empty text becomes "0", and with a dot separator "12." is trimmed to "12" before
    // buildDiscount parses it.
    if (!amountInput.getText().toString().matches(".*\\d.*")) {
        amountInput.setText("0");
    } else if (CurrencyUtils.endsWithDecimalSeparator(amountInput.getText().toString())) {
        String decim;
        decim = amountInput.getText().toString();
        amountInput.setText(decim.substring(0, decim.length() - 1));
    }
    onDiscountChanged(buildDiscount());
    this.dismiss();
}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_discount, container, false);
        // Outside touches never close this dialog, so it ends only through the action bar buttons
        // or back press.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (view != null) {

            // On recreation the saved state takes precedence over the original arguments.
            Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
            restoreDiscount(args);

            View left = view.findViewById(R.id.actionbar_button_left);
            left.setOnClickListener(
                    ThrottledClickListener.wrap(this)
            );
            left.setVisibility(View.VISIBLE);

            setHeaderText(view, R.string.paymentreview_dialog_discount_title, "edit_discount_title");

            confirmButton = view.findViewById(R.id.actionbar_button_right);
            confirmButton.setOnClickListener(
                    ThrottledClickListener.wrap(this)
            );
            confirmButton.setVisibility(View.VISIBLE);
            // Stays disabled until the user edits something. The InteractionWatcher is attached
            // only after the initial text is filled in, so prefilling does not enable it.
            confirmButton.setEnabled(false);

            titleInput = (EditText) view.findViewById(R.id.dialog_fragment_discount_title);
            titleInput.setText(discount.label);

            amountInput = (EditText) view.findViewById(R.id.dialog_fragment_discount_amount);
            final AmountTextWatcher listener;
            // The fixed-amount watcher uses the merchant currency format; the percent watcher
            // below uses the percent format with its fraction digits set to 0.
            listener = new AmountTextWatcher(amountInput, 1, Scales.hundredThousand, 4, getDecimalFormat());

            final AmountTextWatcher listener1;

            DecimalFormat localizedDecimalFormat = CommonUtils.getPercentFormat();
            localizedDecimalFormat.setMaximumFractionDigits(0);
            listener1 = new AmountTextWatcher(amountInput, 2, Scales.hundred, 4, localizedDecimalFormat);

            CurrencyInfo info = getNumberFormatConfig().getCurrency();
            typeFlipper = (ViewFlipper) view.findViewById(R.id.dialog_fragment_discount_flipper);
            ((TextView) typeFlipper.findViewById(R.id.fixed)).setText(info.currencySymbol);

            // Child 0 is the fixed-amount view and child 1 the percent view, each paired with the
            // watcher that formats the amount for it.
            if (discount.visible) {
                amountInput.addTextChangedListener(listener);
                typeFlipper.setDisplayedChild(0);
            } else {
                amountInput.addTextChangedListener(listener1);
                typeFlipper.setDisplayedChild(1);
            }
            this.amountInput.setText(discount.getTag());
            typeFlipper.setOnClickListener(
                    ThrottledClickListener.wrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmButton.setEnabled(true);
                            // showNext toggles between the two children; the watcher for the newly
                            // shown mode replaces the other one, and the amount restarts at "0".
                            typeFlipper.showNext();
                            amountInput.clearFocus();
                            amountInput.requestFocus();
                            if (typeFlipper.getCurrentView().getId() != R.id.fixed) {
                                amountInput.removeTextChangedListener(listener);
                                amountInput.addTextChangedListener(listener1);
                            } else {
                                amountInput.removeTextChangedListener(listener1);
                                amountInput.addTextChangedListener(listener);
                            }
                            amountInput.setText("0");
                        }
                    })
            );

            InteractionWatcher watcher = new InteractionWatcher(this::onInputChanged);
            titleInput.addTextChangedListener(watcher);
            amountInput.addTextChangedListener(watcher);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what the inputs currently hold, not the discount as it was loaded, so unconfirmed
        // edits survive recreation.
        TaggedFlags discount1 = buildDiscount();
        try {
            byte[] bytes;
            ByteArrayOutputStream output = new ByteArrayOutputStream(64);
            ObjectOutputStream out = new ObjectOutputStream(output);
            out.writeObject(discount1);
            out.close();
            bytes = output.toByteArray();
            outState.putByteArray(ARGKEY_DISCOUNT_CONFIG, bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement DialogHost; otherwise attaching fails with a
            // ClassCastException naming the context.
            callback = (DialogHost) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", DialogHost.class));
        }
    }
}
