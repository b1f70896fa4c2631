package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of accepting the terms and conditions.
 */
public interface AcceptTermsAndConditionsCallback {
    void done(Integer responseCode);
}
