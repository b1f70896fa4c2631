/*
 * A labeled source that also reports whether cash is allowed.
 */
package app.payment.tender;

public interface CashAmountSource extends Labeled {
    boolean isCashAllowed();
}
