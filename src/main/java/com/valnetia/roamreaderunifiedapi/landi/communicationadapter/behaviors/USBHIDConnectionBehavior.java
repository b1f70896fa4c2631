package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Opens the reader's USB link in HID mode (comm library channel 2), the mode key injection and
 * firmware download use.
 */
public class USBHIDConnectionBehavior implements ConnectionBehavior {

    public static final int USB_HID_CHANNEL = 2;

    @Override
    public void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo info, ConnectionCallback connectionCallback) {
        adapter.open(new DeviceConnectionInfo(USB_HID_CHANNEL, info.getDevice(), info.getCalibrationParameters(),
                info.getBluetoothConnectionTimeout()), connectionCallback);
    }
}
