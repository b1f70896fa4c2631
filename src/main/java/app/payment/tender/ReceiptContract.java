/*
 * Presenter contract for the review view, with rescan, done and next actions.
 */
package app.payment.tender;

import app.reader.ui.ViewPresenter;

public interface ReceiptContract extends ViewPresenter<ReviewView> {
    void onRescan();

    void onDone();

    void onNext();
}
