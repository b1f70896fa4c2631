package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of the reader beep setting.
 */
public interface ConfigureBeepCallback {
    void done(Integer responseCode);
}
