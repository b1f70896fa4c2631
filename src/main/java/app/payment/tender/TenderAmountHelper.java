/*
 * Holds the order, number format, rounding settings and session state that the custom tip screen
 * shares, and builds one text watcher for each entry mode. Each watcher is created on first
 * request and reused after that, so a later call returns the cached instance and ignores the field
 * it is given. The amount due is read from the order on every call, and resetting the tender count
 * sets the retry counter in the shared session state to zero.
 */
package app.payment.tender;

import android.widget.EditText;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.data.types.Scales;
import app.money.imaging.AmountTextWatcher;
import app.reader.ui.SessionState;
import app.settings.flags.CurrencyInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class TenderAmountHelper {
    public final PaymentTransaction order;
    public final int scale;
    public final int roundingMode;
    public final SessionState tenderState;
    public final CurrencyInfo inputFormatter;
    public final DecimalFormat amountFormat;

    public String formatAmount(BigDecimal amount) {
        return amountFormat.format(amount);
    }

    public AmountTextWatcher percentWatcher;

    /**
     * Reusing the one instance lets removeTextChangedListener find the same object that
     * addTextChangedListener attached earlier.
     */
    public AmountTextWatcher getPercentWatcher(EditText entryField) {
        if (percentWatcher == null) {
            DecimalFormat percentFormat = CommonUtils.getPercentFormat();

            // Percent entries are formatted with no fraction digits.
            percentFormat.setMaximumFractionDigits(0);

            percentWatcher = new AmountTextWatcher(entryField, 2, Scales.percentScale, BigDecimal.ROUND_HALF_UP, percentFormat);
        }

        return percentWatcher;
    }

    public AmountTextWatcher fixedWatcher;

    /**
     * Cached like the percent watcher, and formatted with the shared amount format.
     */
    public AmountTextWatcher getFixedWatcher(EditText view) {
        if (fixedWatcher == null) {
            fixedWatcher = new AmountTextWatcher(view, 1, Scales.hundredThousandScale, BigDecimal.ROUND_HALF_UP, amountFormat);
        }

        return fixedWatcher;
    }

    public BigDecimal getAmountDue() {
        // Read on each call, so any change to the approved amount shows up in the next
        // computation.
        return order.getApprovedAmount();
    }

    public void resetTenderCount() {
        tenderState.retries = 0;
    }

    public TenderAmountHelper(PaymentTransaction order, DecimalFormat amountFormat, CurrencyInfo inputFormatter,
                       int scale, int roundingMode, SessionState tenderState) {
        this.order = order;
        this.amountFormat = amountFormat;
        this.inputFormatter = inputFormatter;
        this.scale = scale;
        this.roundingMode = roundingMode;
        this.tenderState = tenderState;
    }
}
