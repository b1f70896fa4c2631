package app.roam.types;

/**
 * A Reader connection communication type
 */
public enum ReaderCommType
{
    /** Bluetooth is the communication mode to the reader */
    Bluetooth,
    /** The standard audio jack is the communication mode to the reader */
    AudioJack,
    /** USB cable is the communication mode to the reader */
    Usb,
    /** Network connection is the communication mode to the reader */
    Network,
    /** The ReaderCommType value provided is not recognized as a valid entry */
    Unknown;

    /**
     * Gets the Comm Type corresponding to a given string.
     * @param type - Name/value of a ReaderCommType
     * @return The corresponding entry, or Unknown
     */
    public static ReaderCommType fromString(String type)
    {
        // Case-sensitive name match. Null or unmatched input gives Unknown without logging, so
        // "usb" gives Unknown and "Usb" gives Usb.
        try {
            return ReaderCommType.valueOf(type);
        } catch (Exception ex) {
            return ReaderCommType.Unknown;
        }
    }
}
