package com.alnolix.mpos.sdk.callbacks;

/**
 * Handed to the app with a setup or firmware update request from the reader; the app answers
 * through it.
 */
public interface UserActionResponseCallback {
}
