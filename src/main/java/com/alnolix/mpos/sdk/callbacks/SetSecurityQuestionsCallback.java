package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of storing the security question answers.
 */
public interface SetSecurityQuestionsCallback {
    void done(Integer responseCode);
}
