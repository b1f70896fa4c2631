/*
 * Shows a Labeled model on a CartView. Errors and refresh events both show the model's label, and
 * showReceiptOptions sets progress visibility from the enabled flag fixed at construction. start
 * and stop attach and detach the single RefreshListener on the model's item.
 */
package app.payment.tender;

import app.data.payment.PaymentTransaction;
import app.reader.ui.PresenterState;

/**
 * view must be set before showReceiptOptions or showError, which use it without a null check; only
 * RefreshListener checks it.
 */
public abstract class BasePresenter<V extends CartView, S extends PresenterState> implements CheckoutView<V, S> {
  public final Labeled model;
  public V view;
  public final boolean enabled;
  public final RefreshListener refreshListener = new RefreshListener();

  public BasePresenter(Labeled model, boolean enabled) {
    this.model = model;
    this.enabled = enabled;
  }

  @Override public void showReceiptOptions() {
    view.setProgressVisible(enabled);
  }

  @Override public void showError() {
    view.showMessage(model.getLabel());
  }

  /**
   * Casts the model to FormattedAmount, so start and stop throw ClassCastException for any other
   * Labeled. stop removes the same listener instance that start added.
   */
  @Override public void start() {
    ((FormattedAmount) model).item.addRefreshListener(refreshListener);
  }

  @Override public void stop() {
    ((FormattedAmount) model).item.removeRefreshListener(refreshListener);
  }

  public class RefreshListener implements PaymentTransaction.RefreshListener {
    @Override
    public void onRefresh() {
      if (null != view) {
        view.showMessage(model.getLabel());
      }
    }
  }
}
