/*
 * Declares the callbacks a receipt screen offers on top of CartView for the same input contract
 * type: showing a summary, title, fields, errors, messages or a receipt, busy and progress state,
 * and actions such as submit, retry, back and done.
 */
package app.payment.tender;

import app.roam.types.DisplayMessage;

import java.util.List;
import java.util.Map;

public interface ReceiptView2<P extends PaymentInputContract> extends CartView<P> {

    void onSubmit();

    void showSummary(String primary, String detail, String amount);

    void showMessage3(String message);

    void clear();

    void onRetry();

    void showErrors(List<String> errors);

    void onCleared();

    void onBack();

    void showTitle(String message);

    void showFields(Map<String, String> fields);

    void showEmptyState();

    boolean isValid();

    void setBusy(boolean state);

    void showMessage(String message);

    void hideProgress();

    void showReceipt(DisplayMessage displayMessage, String title);

    void onDone();
}
