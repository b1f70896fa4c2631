package app.roam.types;

/**
 * The options available for a user to select regarding receipt printing
 */
public enum ReceiptOption
{
    /** An unknown/unspecified value */
    UNKNOWN,
    /** Receipt printing is required */
    REQUIRED,
    /** Receipt printing is optional */
    OPTIONAL,
    /** Receipt printing is excluded */
    NO;

}
