package com.alnolix.mpos.sdk.callbacks;

/**
 * Progress and result of the reader setup.
 */
public interface DeviceSetupWithProgressCallback {
    void setupProgress(Integer current, Integer total);

    void done(Integer responseCode);
}
