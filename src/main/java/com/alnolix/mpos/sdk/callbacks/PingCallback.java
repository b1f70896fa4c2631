package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a server ping.
 */
public interface PingCallback {
    void done(Integer responseCode);
}
