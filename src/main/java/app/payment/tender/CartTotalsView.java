package app.payment.tender;

import java.math.BigDecimal;

/**
 * View contract for the cart totals area. isEmpty is redeclared from the parent contract with the
 * same signature.
 */
public interface CartTotalsView extends PaymentInputContract<ReceiptView, TransactionState> {
  void setItemCount(int count);

  void setDiscount(BigDecimal totalDiscount);

  void setAmount(BigDecimal amount);

  void showPaymentDetails();

  void clearTotals();

  void showEmptyState();

  @Override
  boolean isEmpty();
}
