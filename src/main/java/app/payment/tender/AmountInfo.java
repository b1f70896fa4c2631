package app.payment.tender;

import java.math.BigDecimal;

// Holds a tip amount together with whether a tip is selected

public final class AmountInfo
    implements TipAmountSource

{
    /**
     * Kept separately from the amount. An amount may be present while no tip is selected.
     */
    public final boolean enabled;
    public final BigDecimal amount;

    public
    AmountInfo(boolean enabled, BigDecimal amount)
    {
	super();

	this.enabled = enabled;
	this.amount = amount;
    }


    @Override public BigDecimal
    getTipAmount()
    {
	BigDecimal Result = amount;
	return (Result);
    }

    @Override public boolean
    isTipSelected()
    {
	boolean Result = enabled;
	return (Result);
    }
}
