/*
 * Form of an APDU answer: Clear, or one of two encryption kinds.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum APDUResponseType {
    Clear,
    RoamEncryption,
    OnGuardEncryption
}
