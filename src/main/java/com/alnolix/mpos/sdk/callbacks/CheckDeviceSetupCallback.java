package com.alnolix.mpos.sdk.callbacks;

/**
 * Whether the reader needs a setup before it can take payments.
 */
public interface CheckDeviceSetupCallback {
    void done(Integer responseCode, Boolean deviceSetupRequired);
}
