/*
 * Tax-entry dialog whose chosen value goes to the hosting context: onAttach casts the context to
 * DecimalInputListener, throwing a ClassCastException that names it when the cast fails, and
 * onTaxChanged hands each BigDecimal unchanged to onAmountChosen.
 */
package app.settings.peripherals;

import android.content.Context;

import app.history.dialog.base.TaxDialogFragment;

import java.math.BigDecimal;

public final class DecimalInputDialog extends TaxDialogFragment {

    @Override public void onAttach(final Context context) {
        super.onAttach(context);
        try { listener = (DecimalInputListener)context; }
        catch (final ClassCastException exception) {
            throw new ClassCastException(context + " must implement " + DecimalInputListener.class); } }

    @Override public void onTaxChanged(final BigDecimal tax) {
        listener.onAmountChosen(tax);
    }

    public DecimalInputListener listener;

	/**
	 * Tax Listener.
	 */
	public interface DecimalInputListener {
		void onAmountChosen(BigDecimal amount);
	}

}
