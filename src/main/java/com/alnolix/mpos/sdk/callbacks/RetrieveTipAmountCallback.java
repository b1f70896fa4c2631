package com.alnolix.mpos.sdk.callbacks;

/**
 * The tip the cardholder entered on the reader, in cents.
 */
public interface RetrieveTipAmountCallback {
    void done(Integer responseCode, Integer tipAmount);
}
