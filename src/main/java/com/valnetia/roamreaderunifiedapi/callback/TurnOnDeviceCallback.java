/*
 * Outcome of turning on a reader: success, not supported, or failure with a message.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface TurnOnDeviceCallback {

    void success();

    void notSupported();

    void failed(String message);
}
