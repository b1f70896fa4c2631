package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of storing the merchant's receipt details.
 */
public interface SetEmailReceiptInfoCallback {
    void done(Integer responseCode);
}
