/*
 * Callback receiving a single PrinterResponse that describes a printer error.
 */
package printer.core.callback;

import printer.core.info.PrinterResponse;

public interface PrinterErrorCallback {
    public void onError(PrinterResponse error);
}
