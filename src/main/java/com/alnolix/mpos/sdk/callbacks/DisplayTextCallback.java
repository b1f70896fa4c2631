package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of showing text on the reader.
 */
public interface DisplayTextCallback {
    void done(Integer responseCode);
}
