package app.payment.tender;

/**
 * The tender picker's model: the sale, and whether cash may pay what is left of it.
 */
public interface TenderFlowContract extends CashAmountSource {
}
