/*
 * Receives the PrinterResponse outcome of a print or battery request.
 */
package printer.core.callback;

import printer.core.info.PrinterResponse;

public interface PrinterResultCallback {
    public void onResult(PrinterResponse result);
}
