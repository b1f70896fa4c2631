package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How a parameter's value bytes read: text formats are trimmed and decoded, BINARY stays hex.
 */
public enum ValueFormat {
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    BINARY
}
