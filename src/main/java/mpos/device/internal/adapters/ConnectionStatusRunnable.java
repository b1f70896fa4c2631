package mpos.device.internal.adapters;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

/**
 * Tells one status handler, on the thread it is posted to, that the reader connected, disconnected,
 * or failed with an error message.
 */
public class ConnectionStatusRunnable implements Runnable {
    public final String errorMessage;
    public final DeviceStatusHandler handler;
    public final boolean connected;

    public ConnectionStatusRunnable(String errorMessage, DeviceStatusHandler handler, boolean connected) {
        this.errorMessage = errorMessage;
        this.handler = handler;
        this.connected = connected;
    }

    @Override
    public void run() {
        if (connected) {
            handler.onConnected();
        } else if (errorMessage != null) {
            handler.onError(errorMessage);
        } else {
            handler.onDisconnected();
        }
    }
}
