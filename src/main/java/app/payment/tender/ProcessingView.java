/*
 * View contract that adds a tip input request for a given tender type.
 */
package app.payment.tender;

import app.roam.types.TenderType2;

public interface ProcessingView extends PaymentInputContract<TipScreenView, PaymentInputModel> {

    void showTipInput(TenderType2 tenderType);
}
