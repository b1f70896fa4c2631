/*
 * Opens the adapter on USB channel 3 instead of the channel in the given info. The device,
 * calibration parameters and Bluetooth timeout are copied into a new DeviceConnectionInfo, and the
 * caller's info object is left unchanged.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Opens the reader's USB link in TLV mode (comm library channel 3), the mode commands use.
 */
public class USBTLVConnectionBehavior implements ConnectionBehavior {

    public static final int USB_TLV_CHANNEL = 3;

    @Override
    public void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo info, ConnectionCallback connectionCallback) {
        // The caller's callback goes straight to the adapter and hears its open events.
        adapter.open(new DeviceConnectionInfo(USB_TLV_CHANNEL, info.getDevice(), info.getCalibrationParameters(),
                info.getBluetoothConnectionTimeout()), connectionCallback);
    }
}
