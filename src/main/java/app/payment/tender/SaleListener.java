/*
 * An interface that declares no methods, usable only as a marker type.
 */
package app.payment.tender;

public interface SaleListener {
}
