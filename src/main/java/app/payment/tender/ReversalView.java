/*
 * Marker type over PaymentActionListener that declares no members of its own.
 */
package app.payment.tender;

public interface ReversalView extends PaymentActionListener {
}
