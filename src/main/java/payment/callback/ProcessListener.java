/*
 * Listener for process start, stop, printer result and finish.
 */
package payment.callback;

import app.roam.model.PrinterResponse;

public interface ProcessListener {

    void onStart2();

    void onStop2();

    void onResult(PrinterResponse result);

    void onFinish();
}
