package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting the VAS merchant on the reader.
 */
public interface SetVasMerchantCallback {
    void done(Integer responseCode);
}
