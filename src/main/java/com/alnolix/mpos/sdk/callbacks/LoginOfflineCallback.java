package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of an offline login.
 */
public interface LoginOfflineCallback {
    void done(Integer responseCode);
}
