package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of switching the reader log.
 */
public interface EnableDeviceLoggingCallback {
    void done(Integer responseCode);
}
