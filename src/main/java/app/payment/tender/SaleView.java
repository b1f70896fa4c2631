/*
 * Contract between a sale screen and its CardPaymentContract presenter: status, totals, fields and
 * messages to show, toggles for loading, busy, enabled and visible, email and empty-cart dialogs,
 * and actions such as submit, retry, cancel and done.
 */
package app.payment.tender;

import app.reader.ui.PresenterView;

import java.util.Map;

public interface SaleView extends PresenterView<CardPaymentContract> {
    void showStatus(boolean isSuccess, String message);

    void showTotals();
    
    void onRefresh();
    
    void clear();

    void showEmailDialog();

    void showEmptyCart();
    
    void onRetry();

    void showLoading();

    void hideLoading();

    void onCancel();

    void setEnabled(boolean enabled);

    void showMessage(String message);

    void setVisible(boolean visible);

    void onDone();

    void showFields(Map<String, String> fields);

    void onSubmit();

    void onResumeSale();

    void onBack();

    void setBusy(boolean busy);

    void onSendAndPrintStarted();
}
