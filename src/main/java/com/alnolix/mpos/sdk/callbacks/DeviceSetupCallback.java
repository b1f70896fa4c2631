package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of the reader setup.
 */
public interface DeviceSetupCallback {
    void done(Integer responseCode);
}
