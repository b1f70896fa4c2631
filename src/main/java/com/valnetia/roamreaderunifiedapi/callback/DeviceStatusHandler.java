/*
 * Callbacks for a reader link's connect, disconnect and error events.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface DeviceStatusHandler {

    void onConnected();

    void onDisconnected();

    void onError(String message);
}
