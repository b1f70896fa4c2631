/*
 * Marker interface that adds no members to CashAmountSource and only gives it this type.
 */
package app.payment.tender;

public interface PaymentHistoryView extends CashAmountSource {

}
