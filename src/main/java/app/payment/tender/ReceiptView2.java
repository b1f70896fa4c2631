package app.payment.tender;

import app.roam.types.DisplayMessage;

import java.util.List;
import java.util.Map;

/**
 * Paged receipt view. P is the payment input contract type its pages are bound to.
 */
public interface ReceiptView2<P extends PaymentInputContract> extends PagedView<P> {

    void showCompleted();

    void showSummary(String primary, String detail, String amount);

    void showLoading();

    void hideLoading();

    void showRetry();

    void showLines(List<String> lines);

    void clearLines();

    void reset();

    void showErrorMessage(String message);

    void showFields(Map<String, String> fields);

    boolean isBusy();

    void setActionsEnabled(boolean enabled);

    void showMessage(String message);

    void dismiss();

    void showReceipt(DisplayMessage displayMessage, String title);

    void onDone();
}
