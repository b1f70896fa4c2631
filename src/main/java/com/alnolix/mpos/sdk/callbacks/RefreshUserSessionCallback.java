package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a session refresh.
 */
public interface RefreshUserSessionCallback {
    void done(Integer responseCode);
}
