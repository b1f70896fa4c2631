package app.roam.types;

import app.money.imaging.Logger;

/**
 * The type of cardholder verification performed with a transaction
 */
public enum CardholderVerification
{
    /**
     * No Cardholder Verification Method
     */
    None,

    /**
     * Cardholder Signature
     */
    Sign,

    /**
     * Personal Identification Number
     */
    Pin,

    /**
     * Personal Identification Number and Cardholder Signature
     */
    PinAndSign,

    /**
     * Not specifically set
     */
    Unknown;

    /**
     * Log tag used by fromString.
     */
    public static final String TAG = CardholderVerification.class.getSimpleName();

    /**
     * Gets the CardholderVerification entry corresponding to a given string
     * @param s - The name or value of a CardholderVerification entry as a string
     * @return The corresponding CardholderVerification entry or Unknown
     */
    public static CardholderVerification fromString(String s)
    {
        // Only exact, case-sensitive names match: "PinAndSign" matches, "pinandsign" is logged and
        // gives Unknown. Null gives Unknown without logging.
        if (s != null) {
            try {
                return CardholderVerification.valueOf(s);
            } catch (Exception ex) {
                Logger.log(TAG, "Returning Unknown for: " + s, Logger.LogLevel.DEBUG);
            }
        }
        return Unknown;
    }
}
