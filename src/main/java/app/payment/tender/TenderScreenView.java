/*
 * Marker interface that groups tender screens under Labeled and adds no members.
 */
package app.payment.tender;

public interface TenderScreenView extends Labeled {
}
