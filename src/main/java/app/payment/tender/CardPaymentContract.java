package app.payment.tender;

import app.reader.ui.StatefulPresenter;

/**
 * Stateful presenter for card sales over SaleView and SaleTotals.
 */
public interface CardPaymentContract extends StatefulPresenter<SaleView, SaleTotals> {
    void clearEntry();

    void resetCardEntry();

    void showInsertCard();

    void showStatus(String str);

    void showTipPrompt();
}
