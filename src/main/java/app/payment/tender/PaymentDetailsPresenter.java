package app.payment.tender;

/**
 * Extends the raw PaymentInputContract, so its type arguments are unchecked for implementers.
 */
public interface PaymentDetailsPresenter extends PaymentInputContract {
  void notifyUpdated();
}
