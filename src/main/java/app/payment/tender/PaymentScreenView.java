/*
 * Contract for the payment screen driven by PaymentDetailsPresenter: progress, errors, dialogs,
 * PIN and tip prompts, prompt counts and swipe or cancel switches, plus queries for readiness,
 * signature need and configuration changes in progress.
 */
package app.payment.tender;

public interface PaymentScreenView extends EmvTimeoutView<PaymentDetailsPresenter> {
  void showProcessing();

  int getPromptCount();

  void clearEntry();

  void showError(String error);

  boolean isConfigChangeInProgress();

  void showTipPrompt();

  void setPromptState(int count);

  boolean isSignatureRequired();

  void hideProgress2();

  void showMessage5(String message);

  boolean isReady();

  void setSwipeEnabled(boolean enabled);

  void showDialog(String title, String errorMessage);

  void showCount(int count);

  void dismissDialog();

  void setCancelable(boolean enabled);

  void showPinPrompt();

  void showSuccess();

  /** The reader stopped waiting for the card: how to save its battery (dialog battery_optimization_tips). */
  void showBatteryTips(String message);

}
