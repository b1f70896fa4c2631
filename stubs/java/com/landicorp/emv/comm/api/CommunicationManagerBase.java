// Stand-in for the reader comm library's base link class (the Bluetooth and audio-jack links reach StandInReader).
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the reader comm library's base link class. getInstance hands out the link for a
 * channel: the library's USB links (UsbManager_HID, UsbManager_TLV), or the Bluetooth and audio
 * jack stand-ins, whose exchange, download and calibration below go to StandInReader.
 */
public abstract class CommunicationManagerBase {

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH,
        USB_HID,
        USB_TLV
    }

    public enum CommunicationMode {
        MODE_DUPLEX,
        MODE_MASTERSLAVE
    }

    private volatile boolean linkOpen;
    private CommunicationCallBack linkCallBack;
    private final AtomicBoolean downloadCancelled = new AtomicBoolean();

    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        switch (channel) {
            case BLUETOOTH:
                return BluetoothManager.getInstance(context);
            case USB_HID:
                return UsbManager_HID.getInstance(context);
            case USB_TLV:
                return UsbManager_TLV.getInstance(context);
            default:
                return AudioJackManager.getInstance(context);
        }
    }

    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

    public int openDevice(String deviceName) {
        return openDevice(deviceName, null, linkCallBack, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String deviceName, CommParameter commParameter) {
        return openDevice(deviceName, commParameter, linkCallBack, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String deviceName, CommunicationCallBack callBack) {
        return openDevice(deviceName, null, callBack, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String deviceName, CommunicationCallBack callBack, CommunicationMode mode) {
        return openDevice(deviceName, null, callBack, mode);
    }

    /**
     * The stand-in reader is always in reach, so opening succeeds (0) in duplex mode; any other
     * mode is refused with -5.
     */
    public int openDevice(String deviceName, CommParameter commParameter, CommunicationCallBack callBack, CommunicationMode mode) {
        if (mode != CommunicationMode.MODE_DUPLEX) {
            return -5;
        }
        linkCallBack = callBack;
        linkOpen = true;
        return 0;
    }

    public int openDeviceWithSetpin(String deviceName, String pin, CommunicationCallBack callBack) {
        return openDevice(deviceName, callBack);
    }

    public int openDeviceWithSetpin(String deviceName, String pin, CommunicationCallBack callBack, CommunicationMode mode) {
        return openDevice(deviceName, callBack, mode);
    }

    public void breakOpenProcess() {
    }

    public void closeDevice() {
        linkOpen = false;
    }

    public void closeResource() {
        closeDevice();
    }

    public boolean isConnected() {
        return linkOpen;
    }

    public int exchangeData(List<Byte> data, long timeout) {
        return exchangeData(data, timeout, linkCallBack);
    }

    /**
     * Sends the bytes to the reader; 0 when sent, -2 when the link is not open, -1 without a
     * callback to answer to.
     */
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callBack) {
        if (!linkOpen) {
            return -2;
        }
        if (callBack == null) {
            return -1;
        }
        linkCallBack = callBack;
        byte[] frame = new byte[data.size()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = data.get(i);
        }
        StandInReader.exchange(frame, callBack);
        return 0;
    }

    /**
     * A cancel is reported through onError with code 12.
     */
    public int cancelExchange() {
        if (!linkOpen) {
            return -1;
        }
        if (linkCallBack != null) {
            linkCallBack.onError(12, "Cancel success.");
        }
        return 0;
    }

    public int getCommunicationMode() {
        return 1;
    }

    public CommunicationCallBack getCallBack() {
        return linkCallBack;
    }

    public void setCallBack(CommunicationCallBack callBack) {
        linkCallBack = callBack;
    }

    public ArrayList<DeviceInfo> getBondedDevices() {
        return new ArrayList<>();
    }

    /**
     * The stand-in link needs no level adjustment: calibration completes at once with the
     * full-scale setting.
     */
    public boolean calibrateCommParameter(String scale, CalibrateParamCallback callback) {
        callback.onProgress(1.0);
        callback.onComplete(0, new CommParameter("1.0"));
        return true;
    }

    public void stopCalibrate() {
    }

    public void downLoad(String filePath, DownloadCallback callback) {
        if (!linkOpen) {
            callback.onDownloadError(-6);
            return;
        }
        downloadCancelled.set(false);
        StandInReader.receiveFirmware(filePath, callback, downloadCancelled);
    }

    public void newDownload(String filePath, DownloadCallback callback) {
        downLoad(filePath, callback);
    }

    public void cancelDownload() {
        downloadCancelled.set(true);
    }
}
