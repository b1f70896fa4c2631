/*
 * Declares what a tip and sale screen offers its presenter: reading the tip selection, tip mode,
 * online state and busy flag, and showing or hiding the done control, title, progress, keypad,
 * entry, picker, summary, custom tip and messages. It builds on EmvTimeoutView, typed with
 * ConfirmationView.
 */
package app.payment.tender;

import payment.callback.DialogCallback;

/**
 * Sale tip view interface.
 *
 * @see ConfirmationView
 *
 */
public interface PaymentTipView extends EmvTimeoutView<ConfirmationView>
{
    boolean isTipSelected();

    void clearTip();

    void showLabels(String sale, String tip);

    void showDone();

    void hideDone();

    void setButtons(boolean enabled, boolean enabled1, boolean enabled2);

    void showReceipt();
    void showAmount(String s);

    void setStatusIcon(int savedOption);

    void setDialogChoice(DialogCallback.DialogChoice dialogChoice);
    int getTipMode();

    void showTitle(String text);
    void hideTitle();

    void showProgress();
    void showKeypad();
    void showEntry();

    void showPicker();

    void showSummary();
    void showCustomTip();
    void hideCustomTip();

    void hideMessage();

    void showMessage(String text);

    boolean isOnline();

    void resetTip();

    boolean isBusy();
    void setBusy(boolean busy);

    void setTipIndex(int index);

    void setEnabled(boolean enabled);
}
