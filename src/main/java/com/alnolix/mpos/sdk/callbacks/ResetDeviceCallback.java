package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a reader reset.
 */
public interface ResetDeviceCallback {
    void done(Integer responseCode);
}
