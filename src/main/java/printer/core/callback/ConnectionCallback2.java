/*
 * Receives connection-state changes: connected, disconnected, or an error response.
 */
package printer.core.callback;

import printer.core.info.PrinterResponse;

public interface ConnectionCallback2 {
    public void onConnected();

    public void onDisconnected();

    public void onError(PrinterResponse error);
}
