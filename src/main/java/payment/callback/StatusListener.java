/*
 * Listener for device and transaction status events; most pass one boolean, onWarning adds a paper
 * flag and message, and onTransactionResult adds transaction details.
 */
package payment.callback;

import app.roam.types.ReceiptOption;

public interface StatusListener {

    void onReady(boolean ready);
    void onWarning(boolean paper, String message);
    void onConnected(boolean ready);
    void onDisconnected(boolean ready);
    void onTransactionResult(boolean success, String reference, ReceiptOption option, boolean signatureRequired,
        String message);
    void onSetup(boolean ready);
    void onSigned(boolean ready);
    void onDeviceReady(boolean ready);
    void onBusy(boolean ready);
}
