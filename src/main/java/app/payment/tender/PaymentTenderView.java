/*
 * Declares what a tender input screen offers its presenter: showing or hiding the note, tip,
 * signature, card, check and option sections, the keypad and loading states, and setting the
 * title, amount, total, hint, color and progress. It extends EmvTimeoutView bound to
 * SaleInputView.
 */
package app.payment.tender;

public interface PaymentTenderView extends EmvTimeoutView<SaleInputView> {
    void setNoteVisible(boolean visible);

    void setAmountText(String amount);

    void hideKeypad();

    void clearInput();

    void setEnabledState(boolean enabled);

    void showCancel();

    void setOptionVisible(boolean visible);

    void setHint(String hint);

    void setSignatureVisible(boolean visible);

    void showKeypad();

    void setLoading(boolean value);

    void setMessageResource(int state);

    void showError(int resId);

    void hideKeyboard();

    void setSubtitle(String value);

    void setButtonsEnabled(boolean visible);

    void setSubmitEnabled(boolean enabled);

    void setCheckVisible(boolean visible);

    void setTitleText(String title);

    void setInputEnabled(boolean enabled);

    void setCardVisible(boolean visible);

    void setTipVisible(boolean enabled);

    void setColor(int color);

    void showSummary();

    void setProgress(int progress);

    void setTotalText(String message);

    void showConfirm();

    void refresh();

    void showLoading();
}
