package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of sending an email receipt.
 */
public interface EmailReceiptCallback {
    void done(Integer responseCode);
}
