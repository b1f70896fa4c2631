/*
 * Carries one connection-state change to one ConnectionCallback2 as a Runnable.
 * PrinterConnection.notifyConnectionState builds one notifier per registered callback and posts it
 * to the main looper, so the callback methods run on the main thread.
 */
package printer.core;

import android.util.Log;

import printer.core.callback.ConnectionCallback2;
import printer.core.info.PrinterResponse;

public class ConnectionNotifier implements Runnable {

    public final ConnectionCallback2 callback;
    public final boolean connected;
    public final PrinterResponse error;

    public ConnectionNotifier(PrinterConnection printerConnection, PrinterResponse error, ConnectionCallback2 callback, boolean connected) {
        this.error = error;
        this.callback = callback;
        this.connected = connected;
    }

    @Override
    public void run() {
        // An error takes precedence over the connected flag: with a non-null error only onError is
        // called, whatever connected says.
        if (error != null) {
            Log.i("b", "ConnectionError::" + error.toString());
            callback.onError(error);
        } else if (connected) {
            Log.i("b", "Connected");
            callback.onConnected();
        } else {
            Log.i("b", "Disconnected");
            callback.onDisconnected();
        }
    }
}
