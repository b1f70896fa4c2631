package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of reversing the pending transactions.
 */
public interface ReversePendingTransactionCallback {
    void done(Integer responseCode);
}
