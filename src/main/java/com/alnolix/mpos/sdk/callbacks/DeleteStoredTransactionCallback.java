package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of deleting a stored transaction.
 */
public interface DeleteStoredTransactionCallback {
    void done(Integer responseCode);
}
