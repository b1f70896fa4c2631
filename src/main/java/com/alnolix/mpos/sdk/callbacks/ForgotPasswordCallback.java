package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a password reset request.
 */
public interface ForgotPasswordCallback {
    void done(Integer responseCode);
}
