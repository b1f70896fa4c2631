package app.payment.tender;

import app.roam.types.TenderType2;

public abstract class BaseTenderPresenter2<V extends ReceiptView2, S extends PaymentInputModel> extends CancelPartialAuthPresenter<V, S>
      implements PaymentInputContract<V, S> {

   public EmvTimeoutView navigator;
   public final PaymentActionListener host;

   public BaseTenderPresenter2(PaymentActionListener host, boolean isStripeEnabled) {
      super(host, isStripeEnabled);
      this.host = host;
   }

   /**
    * Returns false when a signature is needed or the tender is not card based. Otherwise it asks
    * navigator to confirm the cancel. host must be a BaseTenderPresenter.
    */
   @Override public boolean isComplete() {
      if (((BaseTenderPresenter) host).isSignatureNeeded()
            || !TenderType2.isCardBased(((BaseTenderPresenter) host).transaction.lastStatus)) {
         return false;
      }
      navigator.onCleared();
      return true;
   }

   @Override public void cancelPreauthTransaction() {
      host.onCancel();
   }
}
