package app.roam.types;

/**
 * The way in which card details are obtained from the consumer for a transaction
 */
public enum EntryMode
{
    /** Card details were manually keyed into the reader terminal */
    Keyed,
    /** Card details were acquired by swiping (e.g. MSR) */
    Swipe,
    /** Card details were acquired from a contact EMV chip-and-pin card */
    EMVContact,
    /** Card details were acquired from an EMV contactless chip-and-pin card */
    EMVContactless,
    /** The entry mode is unknown or unspecified */
    Unknown,
    /** Card details were manually keyed into a remote terminal */
    VirtualTerminal,
    /** Card details were acquired by swiping after a failed EMV read */
    SwipeEMVFail,
    /** Card details were acquired using the cards magnetic stripe data over a contactless connection */
    MSRContactless;

    /**
     * The exception is swallowed without logging and null or unmatched names give Unknown.
     * Matching is case-sensitive, so "swipe" gives Unknown.
     */
    public static EntryMode fromString(String entryMode) {
        try {
            return EntryMode.valueOf(entryMode);
        }
        catch (Exception ex) { }
        return EntryMode.Unknown;
    }
}
