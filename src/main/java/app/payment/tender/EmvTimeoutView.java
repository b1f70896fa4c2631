package app.payment.tender;

/**
 * The view of a card-type tender screen (keyed, card, keyed on the PIN pad): the tender screens'
 * common view, plus the signature step that a card sale may need. P names the screen's presenter
 * contract.
 */
public interface EmvTimeoutView<P> extends ReceiptView2 {

    void showSignatureScreen();
}
