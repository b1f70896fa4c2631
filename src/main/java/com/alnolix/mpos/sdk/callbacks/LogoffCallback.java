package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of a log off.
 */
public interface LogoffCallback {
    void done(Integer responseCode);
}
