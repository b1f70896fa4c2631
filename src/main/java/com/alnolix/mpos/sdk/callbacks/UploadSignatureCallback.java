package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a signature upload.
 */
public interface UploadSignatureCallback {
    void done(Integer responseCode);
}
