package app.payment.tender;

/**
 * The tip screen's model as its presenter holds it: labelled with the sale's total.
 */
public interface PaymentTenderView2 extends Labeled {
}
