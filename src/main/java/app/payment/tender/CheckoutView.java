/*
 * Stateful presenter contract adding calls to show receipt options and to show an error.
 */
package app.payment.tender;

import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.reader.ui.StatefulPresenter;

public interface CheckoutView<V extends PresenterView, S extends PresenterState> extends StatefulPresenter<V, S> {

    void showReceiptOptions();

    void showError();
}
