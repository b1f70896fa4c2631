package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of updating a transaction.
 */
public interface UpdateTransactionCallback {
    void done(Integer responseCode);
}
