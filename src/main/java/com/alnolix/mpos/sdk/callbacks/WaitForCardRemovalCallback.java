package com.alnolix.mpos.sdk.callbacks;

/**
 * Called once the card has been removed or the wait timed out.
 */
public interface WaitForCardRemovalCallback {
    void done(Integer responseCode);
}
