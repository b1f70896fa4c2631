/*
 * Passes tax changes from the tax dialog on to the host activity, which onAttach casts to
 * AmountListener. Each change first sets the shared tracker's isApproved flag, which
 * PaymentReviewFragment reports as Tax_Changed when Next is pressed.
 */
package app.payment.tender;

import android.content.Context;

import app.common.text.StringUtils;
import app.device.AnalyticsTracker;
import app.history.dialog.base.TaxDialogFragment;

import java.math.BigDecimal;

public final class AmountEntryFragment extends TaxDialogFragment {
  public interface AmountListener {
    void onAmountSelected(BigDecimal tax);
  }
  public AmountListener callbacks;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      callbacks = (AmountListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(StringUtils.concat(context, new StringBuilder(), " must implement ", AmountListener.class));
    }
  }

  @Override
  public void onTaxChanged(BigDecimal tax) {
    AnalyticsTracker.INSTANCE.isApproved = Boolean.TRUE;
    callbacks.onAmountSelected(tax);
  }
}
