/*
 * Modes of a VAS (loyalty pass) exchange, from VAS-only to pay-only.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum VasMode {
    VASOnly,
    DualMode,
    PayOnly,
    SignUp,
    Single
}
