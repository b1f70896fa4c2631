/*
 * Empty class with no fields or methods.
 */
package app.payment.tender;

public class Placeholder {
}
