package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.FirmwarePackageInfo;

/**
 * The firmware package the reader would be updated with.
 */
public interface GetFirmwarePackageInfoCallback {
    void done(Integer responseCode, FirmwarePackageInfo firmwarePackageInfo);
}
