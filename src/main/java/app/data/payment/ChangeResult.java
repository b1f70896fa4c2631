/*
 * Enum of three result constants, CHANGED, CANCELLED and NOT_NEEDED, with no data.
 */
package app.data.payment;

public enum ChangeResult
{
	CHANGED, CANCELLED, NOT_NEEDED
}
