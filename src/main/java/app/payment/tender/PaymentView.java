/*
 * A view type that adds nothing to PaymentActionListener's members.
 */
package app.payment.tender;

public interface PaymentView extends PaymentActionListener {

}
