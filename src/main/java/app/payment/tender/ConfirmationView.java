package app.payment.tender;

import payment.callback.InputOptions;

/**
 * Extends PaymentInputContract without type arguments, so its inherited members use erased types.
 */
public interface ConfirmationView extends PaymentInputContract {
  void showConfirmed();

  void showReceipt(InputOptions.CancelInput data);

  void showDeclined();
}
