package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * One reader model's manager, handed out by RoamReaderUnifiedAPI.getDeviceManager. initialize
 * opens the link to the given reader; the controls then send their commands over it.
 */
public interface DeviceManager {

    void initialize(Context context, Device device, DeviceStatusHandler statusHandler);

    /**
     * Opens the link, then pairs by the reader's light sequence: the callback shows it and answers
     * through its confirmation callback; the status handler hears onConnected once it is confirmed.
     */
    void initializeWithLedPairing(Context context, Device device, DeviceStatusHandler statusHandler, LedPairingCallback callback);

    ConfigurationManager getConfigurationManager();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    DeviceType getType();

    void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler);

    boolean release();

    boolean supportsUSBInterface();

    boolean supportsAudioJackInterface();

    boolean supportsBluetoothInterface();

    boolean supportsNFC();

    boolean supportsRKI();

    /**
     * Remote key injection: the reader names its key server, and the link relays the exchange
     * between them until the reader holds its keys. The handler hears ResponseCode Success, or
     * Error with the library's ErrorCode.
     */
    void triggerRki(DeviceResponseHandler deviceResponseHandler);
}
