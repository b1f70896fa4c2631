/*
 * Charset choice for display text: EMVL2 or EMVL9.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum DisplayTextCharset {
    EMVL2,
    EMVL9
}
