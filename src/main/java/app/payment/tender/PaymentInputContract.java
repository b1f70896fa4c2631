/*
 * Presenter contract for payment input that also reports whether the input is complete.
 */
package app.payment.tender;

public interface PaymentInputContract<V extends ReceiptView2, S extends PaymentInputModel> extends CheckoutView<V, S> {
    boolean isComplete();
}
