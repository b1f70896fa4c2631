/*
 * View contract for the cart screen: it shows a message and toggles a progress indicator, bound to
 * a presenter of type P.
 */
package app.payment.tender;

import app.reader.ui.PresenterView;

 public interface CartView <P extends CheckoutView> extends PresenterView<P> {
    void showMessage(String message);

    void setProgressVisible(boolean progressVisible);
}
