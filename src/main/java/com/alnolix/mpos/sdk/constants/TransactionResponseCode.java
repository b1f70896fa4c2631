package com.alnolix.mpos.sdk.constants;

/**
 * Gateway decision on a transaction. Ordinal 1 is the approval (PosMapper.responseCodeOf).
 */
public enum TransactionResponseCode {
    Unknown,
    Approved,
    Declined
}
