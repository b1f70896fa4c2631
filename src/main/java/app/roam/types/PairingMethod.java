package app.roam.types;

/**
 * A Bluetooth pairing method for the reader
 */
public enum PairingMethod
{
    /**
     * Unknown is not a valueOf fallback; valueOf throws for names that don't match.
     */
    Unknown,        // The pairing method is not known
    PassKey,        // Pairing by requiring the user to enter the pass key and then confirm it
    JustWorks,      // Pairing by requiring the user to confirm a device to pair with
    LedSequence,    // Pairing by requiring the user to match the displayed sequence of lighting LEDs
}
