package com.alnolix.mpos.sdk.callbacks;

/**
 * The reader's battery level in percent.
 */
public interface GetBatteryLevelCallback {
    void done(Integer responseCode, Integer batteryLevel);
}
