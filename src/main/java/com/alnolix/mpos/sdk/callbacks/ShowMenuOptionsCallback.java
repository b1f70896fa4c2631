package com.alnolix.mpos.sdk.callbacks;

/**
 * The option the cardholder picked on the reader.
 */
public interface ShowMenuOptionsCallback {
    void done(Integer responseCode, String selectedOption);
}
