package app.roam.types;

/**
 * The way in which payment was tendered for a given transaction
 */
public enum TenderType2 {
    /** Credit card tender type */
    Credit("CreditCard"),
    /** Debit card tender type */
    Debit,
    /** Cash tender type */
    Cash,
    /** Private label gift card tender type */
    GiftCard,
    /** Keyed Debit or Credit card tender type */
    Keyed,
    /** Debit or Credit card keyed on the PIN pad tender type */
    KeyedOnPinPad,
    /** Tender type unknown or unspecified */
    Unknown;

    // Alternative name accepted by fromString, if any
    public final String label;

    /** Initializes a new instance */
    TenderType2() {
        this.label = null;
    }

    /** Initializes a new instance by name/label */
    TenderType2(String label) {
        this.label = label;
    }

    /** Gets the TenderType corresponding to a given string */
    public static TenderType2 fromString(String tender) {
        if (tender != null) {
            try {
                // Tries the exact constant name first, then a case-insensitive label match.
                // "Credit" and "creditcard" give Credit, "credit" gives Unknown, and null gives
                // Unknown.
                return TenderType2.valueOf(tender);
            } catch (Exception ex) {
                for (TenderType2 at : TenderType2.values()) {
                    if (at.label != null && at.label.equalsIgnoreCase(tender)) {
                        return at;
                    }
                }
            }
        }
        return TenderType2.Unknown;
    }

    /**
     * Searches the list for a tender type with a given name, ignoring case.
     *
     * @param tenderTypeName
     * @return The corresponding TenderType instance. If not found, the Unknown instance is returned.
     */
    public static TenderType2 fromDisplayName(String tenderTypeName) {
        // tenderTypeName must be non-null. Constant names match case-insensitively, so "cash"
        // gives Cash. Labels are not checked, so "CreditCard" gives Unknown.
        for (TenderType2 at : TenderType2.values()) {
            if (tenderTypeName.equalsIgnoreCase(at.toString())) {
                return at;
            }
        }
        return TenderType2.Unknown;
    }

    /**
     * Called to determine whether a given tender type is card-based.
     *
     * @param tenderType - The TenderType to check.
     * @return {@code true} if the tender type is Credit, Debit, GiftCard, KeyedOnPinPad or Keyed, {@code false} if not.
     */
    public static boolean isCardBased(TenderType2 tenderType) {
        // Cash, Unknown and null give false.
        return (tenderType == TenderType2.Credit
                || tenderType == TenderType2.Debit
                || tenderType == TenderType2.GiftCard
                || tenderType == TenderType2.KeyedOnPinPad
                || tenderType == TenderType2.Keyed
        );
    }

    /**
     * Narrower than isCardBased: Keyed and KeyedOnPinPad give false here.
     */
    public static boolean isCreditDebitOrGift(TenderType2 tenderType) {
        return (TenderType2.Credit == tenderType
                || TenderType2.Debit == tenderType
                || TenderType2.GiftCard == tenderType);
    }
}
