package app.payment.tender;

/**
 * The model of a tender that the tender presenters drive: its amounts and labels, and the cancel of
 * the transaction under way.
 */
public interface PaymentActionListener extends CashAmountSource {

    void onCancel();
}
