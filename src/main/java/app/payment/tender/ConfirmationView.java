package app.payment.tender;

import payment.callback.InputOptions;

/**
 * The card reader tender presenter: the card screen with its state.
 */
public interface ConfirmationView extends PaymentInputContract<CardTenderView, TipConfig> {
  void showConfirmed();

  void showReceipt(InputOptions.CancelInput data);

  void showDeclined();

  /** The back press: true when the presenter took it. */
  boolean onBack();
}
