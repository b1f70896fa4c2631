/*
 * Tender screen calls on top of ReceiptView2; render takes a TipOptions that tells which tenders
 * to offer.
 */
package app.payment.tender;

import app.roam.types.TenderType2;

/**
 * Tender view interface.
 *
 *
 * @see ReceiptView2
 */
public interface TipScreenView extends ReceiptView2 {

	void onTenderSelected(TenderType2 tenderType2);

    void onRequestOptions();

    void onCancel2();

    void render(TipOptions options);

    void onSubmit();

    boolean isActive2();
}
