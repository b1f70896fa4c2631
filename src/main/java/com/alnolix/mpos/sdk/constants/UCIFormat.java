package com.alnolix.mpos.sdk.constants;

/**
 * Format of the unique card identifier returned with a transaction.
 */
public enum UCIFormat {
    Unknown
}
