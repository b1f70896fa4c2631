package com.alnolix.mpos.sdk.jni;

/**
 * Progress and result of a firmware file download made for the native layer.
 */
public interface FirmwareDownloadCallback {
    void firmwareDownloadInProgress(long firmwareWritten, long totalSize);

    void done(Integer result);
}
