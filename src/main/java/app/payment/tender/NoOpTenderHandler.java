/*
 * Does nothing: the presenter passed in is ignored and never stored.
 */
package app.payment.tender;

public class NoOpTenderHandler implements PaymentInputModel
{
    public
    NoOpTenderHandler(TenderChoicePresenter presenter)
    {
	super();

    }
}
