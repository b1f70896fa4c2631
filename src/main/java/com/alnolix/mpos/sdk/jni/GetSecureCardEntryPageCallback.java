package com.alnolix.mpos.sdk.jni;

/**
 * Receives the secure card entry page: its HTML when resultCode is 0.
 */
public interface GetSecureCardEntryPageCallback {
    void done(String result, Integer resultCode);
}
