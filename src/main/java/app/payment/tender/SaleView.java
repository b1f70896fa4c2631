package app.payment.tender;

import app.reader.ui.PresenterView;

import java.util.Map;

/**
 * View driven by a CardPaymentContract presenter. It covers progress, results, errors and enabling
 * the pay action for the card-payment step.
 */
public interface SaleView extends PresenterView<CardPaymentContract> {
    void showStatus(boolean isSuccess, String message);

    void showTotals();
    
    void onRefresh();
    
    void clear();

    void onPayNow();

    void showEmptyCart();
    
    void onRetry();

    void showProgress();

    void hideProgress();

    void showCardPrompt();

    void setPayEnabled(boolean enabled);

    void showError(String message);

    void setOptionsVisible(boolean visible);

    void showSuccess();

    void showFieldValues(Map<String, String> fields);

    void close();

    void showWarning();

    void showCancelled();

    void setBusy(boolean busy);

    void resetInputs();
}
