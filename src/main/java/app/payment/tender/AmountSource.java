package app.payment.tender;

import app.reader.ui.PresenterState;

import java.math.BigDecimal;

/**
 * Saved state of the cash tender: the amount received and whether its sale is pending.
 */
public interface AmountSource extends PresenterState {

    boolean isAllowed();

    BigDecimal getAmount();
}
