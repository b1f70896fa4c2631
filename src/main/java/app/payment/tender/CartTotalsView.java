package app.payment.tender;

import java.math.BigDecimal;

/**
 * View contract for the cart totals area. isComplete is redeclared from the parent contract with the
 * same signature.
 */
public interface CartTotalsView extends PaymentInputContract {
  void selectTipOption(int index);

  void setFixedTip(BigDecimal amount);

  void setPercentTip(BigDecimal percent);

  void onCustomTipOpened();

  void startSale();

  void onCustomTipClosed();

  @Override
  boolean isComplete();
}
