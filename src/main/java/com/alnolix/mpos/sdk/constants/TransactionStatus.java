package com.alnolix.mpos.sdk.constants;

/**
 * Settlement state of a transaction in the history.
 */
public enum TransactionStatus {
    Active,
    Voided,
    Refunded
}
