/*
 * Immutable holder for which tenders the picker offers. Cash has only a flag, while card, keyed
 * and keyed-on-PIN-pad entry each pair a flag with a message. The constructor takes them in field
 * order.
 */
package app.payment.tender;

/**
 * The tenders the picker offers, and why a tender is off where it is.
 */
public class TipOptions
{
    public final boolean cashEnabled;
    public final boolean cardEnabled;
    public final String cardMessage;
    public final boolean keyedEnabled;
    public final String keyedMessage;
    public final boolean keyedOnPinPadEnabled;
    public final String keyedOnPinPadMessage;

    public TipOptions(boolean cashEnabled, boolean cardEnabled, String cardMessage, boolean keyedEnabled, String keyedMessage, boolean keyedOnPinPadEnabled,
        String keyedOnPinPadMessage)
    {
        this.cashEnabled = cashEnabled;
        this.cardEnabled = cardEnabled;
        this.cardMessage = cardMessage;
        this.keyedEnabled = keyedEnabled;
        this.keyedMessage = keyedMessage;
        this.keyedOnPinPadEnabled = keyedOnPinPadEnabled;
        this.keyedOnPinPadMessage = keyedOnPinPadMessage;
    }
}
