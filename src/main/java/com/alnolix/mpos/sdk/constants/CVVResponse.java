package com.alnolix.mpos.sdk.constants;

/**
 * Card verification value check result.
 */
public enum CVVResponse {
    Unknown
}
