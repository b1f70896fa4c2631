package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Like AudioJackPairingListener, with the paired reader attached to the events.
 */
public interface AudioJackPairingListenerWithDevice {

    void onPairSucceeded(Device device);

    void onPairFailed();

    void onPairNotSupported();

    void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device);
}
