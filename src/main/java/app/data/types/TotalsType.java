/*
 * Enum with two constants, Revenue and Transactions, carrying no data or behavior.
 */
package app.data.types;

public enum TotalsType
{
	Revenue, Transactions
}
