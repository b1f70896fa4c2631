/*
 * Presenter contract over SaleView and SaleTotals with skip-email, print, send-and-print,
 * email-address and email-only actions.
 */
package app.payment.tender;

import app.reader.ui.StatefulPresenter;

public interface CardPaymentContract extends StatefulPresenter<SaleView, SaleTotals> {
    void onSkipEmail();

    void onPrintRequest();

    void onSendAndPrintRequest();

    void onEmailAddress(String emailAddress);

    void onEmailOnly();
}
