package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

public interface LedPairingCallback {

    void success();

    void fail();

    void canceled();

    void notSupported();

    /**
     * The reader shows the sequence on its LEDs; the app shows the same and answers through the
     * confirmation callback.
     */
    void confirmLedSequence(List<LedSequence> sequence, LedPairingConfirmationCallback callback);
}
