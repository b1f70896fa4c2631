/*
 * The app's answer to a shown LED sequence: confirm, cancel, or restart it.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface LedPairingConfirmationCallback {

    void confirm();

    void cancel();

    void restartLedPairingSequence();
}
