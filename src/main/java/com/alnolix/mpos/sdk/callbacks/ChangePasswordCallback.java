package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a password change.
 */
public interface ChangePasswordCallback {
    void done(Integer responseCode);
}
