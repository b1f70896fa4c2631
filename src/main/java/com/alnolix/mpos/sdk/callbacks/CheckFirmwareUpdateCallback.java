package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.FirmwareInfo;

/**
 * Whether the reader firmware must, may or need not be updated.
 */
public interface CheckFirmwareUpdateCallback {
    void done(Integer responseCode, FirmwareUpdateAction firmwareUpdateAction, FirmwareInfo firmwareInfo);
}
