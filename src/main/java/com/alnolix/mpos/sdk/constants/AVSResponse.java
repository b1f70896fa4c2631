package com.alnolix.mpos.sdk.constants;

/**
 * Address verification result.
 */
public enum AVSResponse {
    Unknown
}
