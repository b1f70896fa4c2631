package com.alnolix.mpos.sdk.callbacks;

/**
 * The reader's serial number.
 */
public interface GetSerialNumberCallback {
    void done(Integer responseCode, String serialNumber);
}
