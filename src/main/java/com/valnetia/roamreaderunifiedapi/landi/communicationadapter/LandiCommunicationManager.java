/*
 * Adapts the generic communication manager contract to a Landi reader by forwarding each request
 * to the LandiCommunicationAdapter created in the constructor. Opening is the only step with logic
 * of its own: it can run an audio-jack calibration first and then reopen itself with the
 * parameters found. The connection info of the last open that reached the adapter is kept in a
 * public field and handed on by triggerRki and updateFirmware, so those calls depend on an earlier
 * open. release clears the initialized flag, so further opens fail until the manager is
 * initialized again.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.UsbManager_HID;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * Drives a Landi EMV reader through a LandiCommunicationAdapter. The connection info of the last
 * open is kept for the requests that reopen the link (key injection, firmware update).
 */
public class LandiCommunicationManager extends BaseCommunicationManager {

    public DeviceConnectionInfo connectionInfo;

    public LandiCommunicationManager() {
        setCommunicationAdapter(new LandiCommunicationAdapter());
    }

    /**
     * A null behavior opens the adapter directly. An audio-jack link is calibrated first and opens
     * with the levels found; a failed calibration fails the open.
     */
    @Override
    public void open(final DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, final ConnectionCallback connectionCallback) {
        // Checked on every call, including the reopen after calibration. A release during
        // calibration therefore makes the reopen fail with OPEN_DEVICE_FAILED.
        if (!isInitialized) {
            connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            return;
        }
        // Calibration runs only when no behavior is given, no parameters are set and the channel
        // is the audio jack. The reopen passes parameters, so it never calibrates a second time.
        if (connectionBehavior == null && connectionInfo.getCalibrationParameters() == null
                && connectionInfo.getCommunicationChannel() == DeviceCommunicationChannel.AUDIOJACK.ordinal()) {
            startCalibration(new CalibrationListener() {
                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onInformation(String message) {
                }

                @Override
                public void onComplete(CalibrationResult result, CalibrationParameters parameters) {
                    // Progress and information messages are dropped and only the final result
                    // matters. Any result other than Succeeded ends the open with
                    // OPEN_DEVICE_FAILED.
                    if (result != CalibrationResult.Succeeded) {
                        connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
                        return;
                    }
                    // Rebuilds the connection info with the same channel, device and Bluetooth
                    // timeout plus the parameters just found, then opens again with no behavior.
                    open(new DeviceConnectionInfo(connectionInfo.getCommunicationChannel(), connectionInfo.getDevice(), parameters,
                            connectionInfo.getBluetoothConnectionTimeout()), null, connectionCallback);
                }
            });
            return;
        }
        // Stored before the adapter reports success, so it holds this info even if the open later
        // fails. On the calibration path only the rebuilt info is stored.
        this.connectionInfo = connectionInfo;
        if (connectionBehavior == null) {
            getCommunicationAdapter().open(connectionInfo, connectionCallback);
        } else {
            // A behavior such as the USB TLV one may open the adapter with different info, but the
            // field keeps the info passed in here.
            connectionBehavior.connect(getCommunicationAdapter(), connectionInfo, connectionCallback);
        }
    }

    @Override
    public void close(String message, ConnectionCallback connectionCallback) {
        getCommunicationAdapter().close(message, connectionCallback);
    }

    @Override
    public void cancelOpen() {
        getCommunicationAdapter().cancelOpen();
    }

    @Override
    public void execute(Command command, String commandHex, int timeout, CommandCallback callback) {
        getCommunicationAdapter().execute(command, commandHex, timeout, callback);
    }

    @Override
    public boolean cancelExecute() {
        return getCommunicationAdapter().cancelExecute();
    }

    /**
     * Closes the link and refuses further opens until initialized again.
     */
    @Override
    public void release() {
        isInitialized = false;
        getCommunicationAdapter().close(null, null);
    }

    @Override
    public void triggerRki(String deviceModel, CommandCallback callback) {
        getCommunicationAdapter().triggerRki(deviceModel, connectionInfo, callback);
    }

    @Override
    public void updateFirmware(String firmwareFile, Integer retryCount, CommandCallback callback, ConnectionCallback connectionCallback) {
        ((LandiCommunicationAdapter) getCommunicationAdapter()).setRetryCount(retryCount == null ? 0 : retryCount);
        // Runs after the retry count has been set on the adapter, with a null count meaning zero
        // retries.
        getCommunicationAdapter().updateFirmware(firmwareFile, connectionInfo, callback, connectionCallback);
    }

    @Override
    public void cancelFirmwareUpdate() {
        getCommunicationAdapter().cancelFirmwareUpdate();
    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
        getCommunicationAdapter().startCalibration(calibrationListener);
    }

    @Override
    public void stopCalibration() {
        getCommunicationAdapter().stopCalibration();
    }

    /**
     * The version of the reader's comm library.
     */
    @Override
    public String getApiVersion() {
        return UsbManager_HID.getLibVersion();
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        // Any state other than connected, a closed link included, reports UNKNOWN rather than a
        // failure status.
        return getCommunicationAdapter().isConnected() ? DeviceStatus.OPEN_DEVICE_SUCCESS : DeviceStatus.UNKNOWN;
    }
}
