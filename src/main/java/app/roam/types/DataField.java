package app.roam.types;

/**
 * The basic data fields typically associated with a transaction
 */
public enum DataField {
    Unknown("unknown"),
    /**
     * The full name of the cardholder
     */
    CardholderName("cardholderName"),
    /**
     * The partially-redacted card number
     */
    RedactedCardNumber("redactedCardNumber");

    /**
     * Lower-camel map key, distinct from name(); CardholderName uses "cardholderName".
     */
    public final String key;

    DataField(String type) {
        this.key = type;
    }
}
