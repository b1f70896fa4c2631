package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of the reader application selection setting.
 */
public interface ConfigureApplicationSelectionCallback {
    void done(Integer responseCode);
}
