/*
 * Callback delivering the response code and the reader's log as one text string.
 */
package com.alnolix.mpos.sdk.callbacks;

/**
 * The reader's log.
 */
public interface RetrieveDeviceLogCallback {
    void done(Integer responseCode, String deviceLog);
}
