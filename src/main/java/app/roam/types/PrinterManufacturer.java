/*
 * Printer makers known to the SDK, with a lenient name lookup.
 */
package app.roam.types;

/**
 * A printer manufacturer
 */
public enum PrinterManufacturer
{
    Unknown,        // Unknown printer manufacturer
    Bixolon;        // Bixolon printer

    public static PrinterManufacturer fromString(String printerMaker)
    {
        try
        {
            // Case-sensitive match; a null or unmatched name throws, and the catch returns
            // Unknown.
            return PrinterManufacturer.valueOf(printerMaker);
        }
        catch (Exception ex) {
            return PrinterManufacturer.Unknown;
        }
    }
}
