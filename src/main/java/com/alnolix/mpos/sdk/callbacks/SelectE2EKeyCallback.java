package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of selecting the reader encryption key.
 */
public interface SelectE2EKeyCallback {
    void done(Integer responseCode);
}
