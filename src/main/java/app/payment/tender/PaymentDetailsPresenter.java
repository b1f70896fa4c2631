package app.payment.tender;

/**
 * The keyed-on-PIN-pad presenter: the PIN pad screen with its state.
 */
public interface PaymentDetailsPresenter extends PaymentInputContract<PaymentScreenView, PaymentDetails> {
  void notifyUpdated();

  /** The back press: true when the presenter took it. */
  boolean onBackPressed();
}
