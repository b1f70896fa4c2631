package app.payment.tender;

import payment.callback.DialogCallback;

/**
 * The card reader tender screen: the total, the entry modes offered (swipe, insert, tap), the
 * prompt for the next action, the reader and card state, and the card dialogs.
 */
public interface CardTenderView extends EmvTimeoutView<ConfirmationView> {

    void setTotal(String amount);

    void setDisconnectedVisible(boolean visible);

    void showRemoveCardIndicator();

    void showNextAction(String text);

    void animateNextAction();

    void stopNextAnimation();

    /** A result dialog of a completed transaction is showing. */
    boolean hasCardResultDialog();

    void showOfflineIndicator();

    void showChipDisabledIndicator();

    void showUseCardDialog();

    void showReswipeDialog(String message);

    void showInsertCardDialog();

    void showKeepCardInsertedDialog();

    void showCardErrorDialog();

    void showRemoveCardDialog();

    void cancelTransaction();

    void notifyTransaction(String title, String message);

    void notifyChipEnabled(boolean enabled);

    void showReaderImage(int id);

    void showAppSelection(DialogCallback.DialogChoice applications);

    void updateIndicators(boolean showSwipe, boolean showInsert, boolean showTap);

    boolean isAbortable();

    void hideAllIndicators();

    void showWarning(int reason);

    /** Dismisses the use-card dialog. */
    void showCardSwipeDialog();

    /** Dismisses the reinsert (or remove) card dialog. */
    void showReinsertDialog();

    int countDialogs();

    boolean isConfigChangeInProgress();
}
