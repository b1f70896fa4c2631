package app.payment.tender;

import app.roam.types.TenderType2;

public abstract class BaseTenderPresenter2 extends CancelPartialAuthPresenter implements PaymentInputContract {

   public EmvTimeoutView navigator;
   public final PaymentActionListener host;

   public BaseTenderPresenter2(PaymentActionListener host, boolean isStripeEnabled) {
      super(host, isStripeEnabled);
      this.host = host;
   }

   /**
    * Returns false when a signature is needed or the tender is not card based. Otherwise it asks
    * navigator to confirm the cancel. host must be both a PaymentFlow and a TenderFlow.
    */
   @Override public boolean onBack() {
      if (((PaymentFlow) host).isSignatureNeeded()
            || !TenderType2.isCardBased(((TenderFlow) host).transaction.tenderType)) {
         return false;
      }
      navigator.confirmCancel();
      return true;
   }

   @Override public void cancelPreauthTransaction() {
      host.onCancel();
   }
}
