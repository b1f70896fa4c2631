package com.valnetia.roamreaderunifiedapi.data;

/**
 * What a communication adapter needs to open a reader. The channel is the comm library's channel
 * number: 0 audio jack, 1 Bluetooth, 2 USB HID, 3 USB TLV.
 */
public class DeviceConnectionInfo {

    private final int communicationChannel;
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    private final int bluetoothConnectionTimeout;

    public DeviceConnectionInfo(int communicationChannel, Device device, CalibrationParameters calibrationParameters,
                                int bluetoothConnectionTimeout) {
        this.communicationChannel = communicationChannel;
        this.device = device;
        this.calibrationParameters = calibrationParameters;
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }

    public int getCommunicationChannel() {
        return communicationChannel;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    /**
     * In milliseconds.
     */
    public int getBluetoothConnectionTimeout() {
        return bluetoothConnectionTimeout;
    }
}
