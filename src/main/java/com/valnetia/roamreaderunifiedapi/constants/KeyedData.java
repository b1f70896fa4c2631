package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Which card data the keypad collects; each value is one selector byte of the keyed-entry command.
 */
public enum KeyedData {
    AllDataSwipeOrKeyed,
    ExceptCVVSwipeOrKeyed,
    ExceptCVVChipOrSwipeOrKeyed,
    OnlyCVV,
    OnlyCVVFourDigitsAllowed,
    AllDataKeyedOnly,
    ExceptCVVKeyedOnly
}
