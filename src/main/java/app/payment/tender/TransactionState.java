/*
 * Accessors that a PaymentInputModel adds for tip option, tip amount, refresh and sale-start
 * state.
 */
package app.payment.tender;

import java.math.BigDecimal;

public interface TransactionState extends PaymentInputModel {
  boolean isFixedAmount();
  int getSelectedOption();
  boolean isRefresh();

  BigDecimal getTipAmount();

  boolean isSaleStarted();

  int getSavedOption();
}
