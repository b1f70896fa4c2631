package com.alnolix.mpos.sdk.callbacks;

/**
 * Progress and result of a reader firmware update.
 */
public interface UpdateFirmwareCallback {
    void downloadProgress(Long downloaded, Long total);

    void updateProgress(Integer current, Integer total);

    void done(Integer responseCode);
}
