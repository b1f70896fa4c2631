package app.payment.tender;

import app.reader.ui.PresenterView;

/**
 * The receipt e-mail dialog: its warning for a malformed address, its Send button, its close.
 */
public interface ReceiptEmailView extends PresenterView<InputPresenter> {

    void setMalformedVisible(boolean visible);

    void setSendEnabled(boolean enabled);

    void close();
}
