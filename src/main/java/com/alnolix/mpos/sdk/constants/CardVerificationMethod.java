package com.alnolix.mpos.sdk.constants;

/**
 * How the cardholder was verified. Read by ordinal in PosMapper.verificationOf.
 */
public enum CardVerificationMethod {
    None,
    Pin,
    Signature,
    PinAndSignature
}
