package app.payment.tender;

import app.data.payment.PaymentTransaction;

import java.text.DecimalFormat;

public abstract class FormattedAmount implements Labeled
{
    /**
     * Member variables for the FormattedAmount instance
     */
    public final PaymentTransaction item;
    public final DecimalFormat formatter;

    /**
     * Creates and initializes a new FormattedAmount instance
     *
     * @param item     transaction whose final amount is shown
     * @param currency The format in which to represent the amount
     */
    public FormattedAmount(final PaymentTransaction item, final DecimalFormat currency)
    {
        this.item = item;
        this.formatter = currency;
    }

    @Override
    public String getLabel()
    {
        // Formats the final amount on every call, so the label follows later changes to the
        // transaction.
        return formatter.format(item.getFinalAmount());
    }
}
