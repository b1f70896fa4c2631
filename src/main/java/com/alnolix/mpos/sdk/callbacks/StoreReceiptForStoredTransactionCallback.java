package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of keeping a receipt address for a stored transaction.
 */
public interface StoreReceiptForStoredTransactionCallback {
    void done(Integer responseCode);
}
