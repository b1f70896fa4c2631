package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of returning the reader to its home screen.
 */
public interface ShowHomeScreenCallback {
    void done(Integer responseCode);
}
