package app.payment.tender;

import app.reader.ui.ViewPresenter;

/**
 * The receipt e-mail dialog's presenter: the address typed is checked as it changes, and a
 * valid one goes to the receipt's presenter.
 */
public interface InputPresenter extends ViewPresenter {

    void setListener(CardPaymentContract listener);

    void onSubmit(String input);

    void onInputChanged(String characters);

    void onCancel();
}
