package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of the reader idle shutdown setting.
 */
public interface ConfigureIdleShutdownTimeoutCallback {
    void done(Integer responseCode);
}
