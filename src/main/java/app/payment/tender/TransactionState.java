package app.payment.tender;

import java.math.BigDecimal;

/**
 * Model type that CartTotalsView is parameterized with in PaymentInputContract.
 */
public interface TransactionState extends PaymentInputModel {
  boolean isDiscountApplied();
  int getTotalQuantity();
  boolean isEditable();

  BigDecimal getTotal();

  boolean hasNotes();

  int getLineCount();
}
