/*
 * Contract between the review screen and its ReceiptContract presenter: summary rows to show, user
 * requests to forward, and the error-state buttons.
 */
package app.payment.tender;

import app.reader.ui.PresenterView;

public interface ReviewView extends PresenterView<ReceiptContract> {

    void showInvoiceId(String name, String value);
    void showTotal(String name, String value);
    void showCustomRef(String name, String value);

    void onNextRequested();
    void onRescanRequested();
    void onNewSaleRequested();

    void showActionButtons();
}
