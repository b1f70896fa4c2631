package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Result of a login: the user's profile when responseCode is 0.
 */
public interface LoginCallback {
    void done(Integer responseCode, UserProfile userProfile);
}
