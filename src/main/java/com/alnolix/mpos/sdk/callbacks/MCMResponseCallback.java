package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.utils.MCMResponse;

/**
 * Receives the server's answer to a request made for the native layer.
 */
public interface MCMResponseCallback {
    void done(MCMResponse response);
}
