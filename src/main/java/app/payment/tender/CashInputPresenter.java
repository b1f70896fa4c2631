/*
 * Handles a single text entry: attachView binds the ReceiptEmailView and registers this presenter
 * with it, onInputChanged checks the text with the validator's length check, and onSubmit closes
 * the view and passes the text to listener.onEmailAddress. setListener and attachView must run
 * before any input arrives.
 */
package app.payment.tender;

import app.reader.ui.PresenterView;

public final class CashInputPresenter implements InputPresenter {

   public final InputValidator validator;
   public ReceiptEmailView view;
   public CardPaymentContract listener;

   public CashInputPresenter(final InputValidator validator) {
      super();
      this.validator = validator;
   }

   // Presenter methods
   @Override public void setListener(final CardPaymentContract listener) {
      this.listener = listener;
   }

   @Override
   public void attachView(final PresenterView view) {
      this.view = (ReceiptEmailView) view;
      this.view.attachPresenter(this);
   }

   // Inputcontract methods
   @Override public void onSubmit(final String input) {
      view.close();
      listener.onEmailAddress(input);
   }

   @Override public void onInputChanged(final String characters) {
      // Empty or null input hides the malformed hint and disables send; non-empty input enables
      // send when valid and otherwise shows the hint with send off.
      final boolean fEnable = characters == null || characters.length() == 0;
      final boolean isCorrectLength = !fEnable && validator.validator.isValid(characters);
      view.setMalformedVisible(!fEnable && !isCorrectLength);
      view.setSendEnabled(isCorrectLength);
   }

   @Override public void onCancel() {
      view.close();
   }

   @Override public void start() {
      view.setMalformedVisible(false);
      view.setSendEnabled(false);
   }

   @Override public void stop() {
   }
}
