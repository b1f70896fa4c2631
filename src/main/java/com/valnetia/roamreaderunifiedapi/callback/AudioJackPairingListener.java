/*
 * Receives the outcome of pairing a reader over the audio jack, including the passkeys to compare.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface AudioJackPairingListener {

    void onPairSucceeded();

    void onPairFailed();

    void onPairNotSupported();

    void onPairConfirmation(String readerPasskey, String mobilePasskey);
}
