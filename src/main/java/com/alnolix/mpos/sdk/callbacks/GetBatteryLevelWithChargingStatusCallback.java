package com.alnolix.mpos.sdk.callbacks;

/**
 * The reader's battery level in percent and whether it is charging.
 */
public interface GetBatteryLevelWithChargingStatusCallback {
    void done(Integer responseCode, Integer batteryLevel, Boolean charging);
}
