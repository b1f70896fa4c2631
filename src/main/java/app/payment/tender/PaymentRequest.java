package app.payment.tender;

/**
 * What a tender presenter is handed about the payment to make; PaymentArgs carries it.
 */
public interface PaymentRequest extends TenderMarker {
}
