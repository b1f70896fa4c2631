/*
 * Reader models known to the SDK, with a lenient name lookup.
 */
package app.roam.types;

/**
 * Models of reader supported by the SDK
 */
public enum ReaderModel
{
    UNKNOWN,

    G2x,

    G4x,

    RP350x,

    RP450c,

    RP45BT,

    RP750x,

    MOBY3000,

    MOBY5500,

    MOBY8500;

    public static ReaderModel fromString(String name)
    {
        try {
            // A null or unmatched name throws inside valueOf, and UNKNOWN is returned.
            return ReaderModel.valueOf(name);
        }
        catch (Exception ex) {
            return ReaderModel.UNKNOWN;
        }
    }
}
