package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting the user's email address.
 */
public interface SetUserEmailCallback {
    void done(Integer responseCode);
}
