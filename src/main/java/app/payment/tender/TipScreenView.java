package app.payment.tender;

import app.roam.types.TenderType2;

/**
 * Tender view interface.
 *
 *
 * @see ReceiptView2
 */
public interface TipScreenView extends ReceiptView2<ProcessingView> {

	void showTenderType(TenderType2 tenderType2);

    void showRetry();

    void showCancel();

    /**
     * Receives a TipOptions whose flags and labels cannot change after construction.
     */
    void showTipOptions(TipOptions options);

    void hideTipOptions();

    boolean isAvailable();
}
