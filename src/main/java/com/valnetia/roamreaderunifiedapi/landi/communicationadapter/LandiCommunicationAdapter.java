/*
 * Connects the library's reader interface to the SDK's CommunicationManagerBase: open picks and
 * opens a manager for the requested channel and stores it in communicationManager, which every
 * later command, cancel, key injection and firmware download reads. Open, close, execute, key
 * injection and the first firmware download are posted to Runner, and their results come back
 * through inner callback classes. Those classes turn SDK integers and byte arrays into ErrorCode,
 * ProgressMessage, ResponseCode and CalibrationResult values. Key injection and firmware update
 * from a USB_TLV connection first reconnect over USB_HID, and injection switches back to TLV
 * afterwards. Firmware retries re-send EnableFirmwareUpdateMode and download again, up to
 * retryCount times.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

/**
 * All state sits in public fields that the inner callbacks read when they fire, so
 * communicationManager may point at a different or cleared manager by the time a callback runs.
 */
public class LandiCommunicationAdapter implements CommunicationAdapterInterface {
    public static final String TAG = "LandiCommunicationAdapter";

    /**
     * Set by open and cleared by close; the reconnect paths replace it through the connection
     * behaviors, so most entry points null-check it before use.
     */
    public CommunicationManagerBase communicationManager;
    /**
     * Used for transfers over USB_HID only. cancelFirmwareUpdate targets it when the channel is
     * USB_HID or no manager exists.
     */
    public download downloader = new download();
    /**
     * Passed to CommunicationManagerBase.getInstance by open and by both calibration methods, so
     * it needs to be set before any of them runs.
     */
    public Context context;
    /**
     * Copied into a download callback's maxRetries when that callback is built. A value of 0
     * disables retries, because the first error already finds retryAttempts (0) equal to
     * maxRetries (0).
     */
    public int retryCount;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void open(final DeviceConnectionInfo deviceConnectionInfo, final ConnectionCallback connectionCallback) {
        String METHOD_NAME = "openDevice";
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The library's channel value is mapped to the SDK enum, and getInstance returns
                // the manager for that channel, which then becomes the adapter's shared manager.
                DeviceCommunicationChannel communicationChannel = LandiHelper.getDeviceCommunicationChannel(deviceConnectionInfo.getCommunicationChannel());
                communicationManager = CommunicationManagerBase.getInstance(communicationChannel, context);

                Device initializedDevice = deviceConnectionInfo.getDevice();
                CalibrationParameters calibrationParameters = deviceConnectionInfo.getCalibrationParameters();
                // A Device that is null gives a null identifier, which is passed to openDevice
                // unchanged.
                final String deviceIdentifier = initializedDevice != null ? initializedDevice.getIdentifier() : null;

                // Only the Bluetooth manager takes the connection timeout from
                // DeviceConnectionInfo. The cast depends on getInstance returning a
                // BluetoothManager for the BLUETOOTH channel.
                if (communicationChannel == DeviceCommunicationChannel.BLUETOOTH) {
                    ((BluetoothManager) communicationManager).setOpeningBreakTimeout(deviceConnectionInfo.getBluetoothConnectionTimeout());
                }

                DeviceStatus deviceStatus;
                // With calibration parameters present, the overload that takes them is used. Both
                // overloads open in duplex mode and send later connection events to a new
                // ReaderConnectionCallback that wraps the caller's callback.
                if (calibrationParameters == null) {
                    // openDevice returns its status as its result, and getReaderState maps it to
                    // DeviceStatus before the switch below reports it.
                    deviceStatus = DeviceStatus.getReaderState(communicationManager.openDevice(deviceIdentifier,
                            new ReaderConnectionCallback(connectionCallback),
                            CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                } else {
                    deviceStatus = DeviceStatus.getReaderState(communicationManager.openDevice(deviceIdentifier,
                            calibrationParameters.getParams(),
                            new ReaderConnectionCallback(connectionCallback),
                            CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                }
                LogUtils.write(TAG, METHOD_NAME + "::" + "deviceStatus::" + deviceStatus.toString());

                // Only OPEN_DEVICE_SUCCESS counts as opened. Every other status goes to
                // onOpenError with that status. With a null callback the outcome shows only in the
                // log.
                switch (deviceStatus) {
                    case OPEN_DEVICE_SUCCESS: {
                        if (connectionCallback != null) {
                            connectionCallback.onOpenSuccess();
                        }
                        break;
                    }
                    default: {
                        if (connectionCallback != null) {
                            connectionCallback.onOpenError(deviceStatus);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void close(final String error, final ConnectionCallback connectionCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // The manager's channel is still readable after closeDevice, because the field is
                // cleared only afterwards, so the AUDIOJACK check below sees the channel that was
                // just closed.
                if (null != communicationManager) {
                    communicationManager.closeDevice();
                }

                // On the audio jack the audio resource is also released. Any exception is logged
                // and swallowed so that onClose still fires.
                if (getDeviceChannel() == DeviceCommunicationChannel.AUDIOJACK && communicationManager != null) {
                    try {
                        ((AudioJackManager) communicationManager).closeAudioResource();
                    } catch (Exception e) {
                        LogUtils.write(TAG, e);
                    }
                    communicationManager = null;
                }
                // Cleared on every path, so execute then reports CardReaderNotConnected and
                // triggerRki or updateFirmware report ReaderNotInitialized until open runs again.
                communicationManager = null;

                // The caller's error text is passed through unchanged. ReaderConnectionCallback
                // passes the SDK's error message here.
                if (connectionCallback != null) {
                    connectionCallback.onClose(error);
                }
            }
        });
    }

    @Override
    public void execute(final Command command, final String commandHex, final int timeout, final CommandCallback callback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // A reader that was never opened, or has dropped, fails at once with
                // CardReaderNotConnected. The callback is called here without a null check.
                if (communicationManager == null || !communicationManager.isConnected()) {
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                } else {
                    // Spaces are removed before the hex is parsed, so "A0 01" and "A001" produce
                    // the same bytes. A null or empty parse result falls through to
                    // InvalidParameters.
                    List<Byte> tmp = ByteUtils.hexString2ByteArrayList(commandHex.replace(" ", ""));
                    if (tmp != null && tmp.size() > 0) {
                        LogUtils.write(TAG, "Sent command");
                        // exchangeData returns a code at once. The response, progress, timeout and
                        // send confirmation arrive later on the CommandExchangeCallback built
                        // here, which keeps the command and its hex text.
                        int resultCode = communicationManager.exchangeData(tmp, timeout, new CommandExchangeCallback(command, commandHex, callback));

                        // any other non-zero result is reported as a busy reader
                        switch (resultCode) {
                            case 0:
                                break;
                            // A result of -2 is reported the same way as a disconnected reader.
                            case -2:
                                callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                                break;
                            default:
                                // The caller receives the DeviceBusy progress first and then the
                                // CardReaderBusy error for the same command.
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                        }
                    } else {
                        callback.onError(command, ErrorCode.InvalidParameters, "", null);
                    }
                }
            }
        });
    }

    @Override
    public void cancelOpen() {
        if (communicationManager != null) {
            communicationManager.breakOpenProcess();
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        // USB_HID downloads run through the shared downloader, other channels through the
        // manager. With no manager the downloader is cancelled.
        if (communicationManager != null && getDeviceChannel() != DeviceCommunicationChannel.USB_HID) {
            if (communicationManager != null) {
                communicationManager.cancelDownload();
            }
        } else {
            downloader.cancelDownload();
        }
    }

    @Override
    public boolean cancelExecute() {
        // The result is true whenever a manager exists, whether or not an exchange was pending.
        // False means only that there was nothing to cancel on.
        boolean isListinening = false;
        if (communicationManager != null) {
            communicationManager.cancelExchange();
            isListinening = true;
        }
        return isListinening;
    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
        CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context)
                .calibrateCommParameter("", new CalibrationCallback(calibrationListener));
    }

    @Override
    public void stopCalibration() {

        CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context).stopCalibrate();
    }

    @Override
    public void triggerRki(final String deviceModel, final DeviceConnectionInfo info, final CommandCallback callback){
        if (communicationManager != null) {
            // This part runs on the caller's thread. Only performRki posts its work to Runner.
            LogUtils.write(TAG, "Triggering RKI via " + getActiveCommunicationType());
            // From USB_TLV the connection is closed and reopened over USB_HID before injection.
            // The channel is read again inside onOpenSuccess, so performRki receives the channel
            // of the manager that connect left in place.
            if (getDeviceChannel() == DeviceCommunicationChannel.USB_TLV) {

                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();

                LogUtils.write(TAG, "Opening USB_HID connection");
                new USBHIDConnectionBehavior().connect(this, info, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Starting RKI");
                        performRki(deviceModel, getDeviceChannel(), info, callback);
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "triggerRki()::onOpenError");
                        // A failed HID open leaves the TLV connection closed, and the caller gets
                        // CardReaderNotConnected.
                        callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String message) {
                        LogUtils.write(TAG, "triggerRki()::onClose");
                    }
                });
            }
            else {
                // Any channel other than USB_TLV injects over the current connection as is.
                performRki(deviceModel, getDeviceChannel(), info, callback);
            }
        }
        else {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    /**
     * Both paths of triggerRki end here. The channel argument decides whether the connection is
     * moved back to USB_TLV after injection.
     */
    private void performRki(final String deviceModel, final DeviceCommunicationChannel channel, final DeviceConnectionInfo info,
                            final CommandCallback callback) {
        final RKMSInjection injection = new RKMSInjection();

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // InjectionJob runs on Runner against whatever manager is current. Its Byte result
                // is compared to 0 below, and any other value is reported in hex.
                final Byte result =  injection.InjectionJob(communicationManager, deviceModel, null);

                // Applies whenever injection ran over USB_HID, including a reader that was opened
                // over HID from the start, so both cases end on USB_TLV. The result is reported
                // only after TLV reopens, so a failed reopen reports CardReaderNotConnected even
                // when injection returned 0.
                if (channel == DeviceCommunicationChannel.USB_HID) {
                    LogUtils.write(TAG, "Closing USB_HID connection");
                    communicationManager.closeDevice();

                    LogUtils.write(TAG, "Opening USB_TLV connection");
                    new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, info, new ConnectionCallback() {
                        @Override
                        public void onOpenSuccess() {
                            LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Finished RKI, reopen in TLV success");

                            if (result == 0) {
                                callback.onSuccess(Command.TriggerRki, null);
                            } else {
                                // The format gives two upper-case hex digits and a trailing space.
                                // A result of 5 becomes "0x05 ", which is also the error text
                                // passed to the callback.
                                LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", result));
                                callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", result), null);
                            }
                        }

                        @Override
                        public void onOpenError(DeviceStatus deviceStatus) {
                            LogUtils.write(TAG, "triggerRki()::onOpenError::Finished RKI, reopen in TLV error");
                            callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                        }

                        @Override
                        public void onClose(String message) {
                            LogUtils.write(TAG, "triggerRki()::onClose");
                        }
                    });
                }
                else {
                    // Over any channel other than HID, the result is reported immediately and the
                    // connection is left as it is.
                    if (result == 0) {
                        callback.onSuccess(Command.TriggerRki, null);
                    } else {
                        LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", result));
                        callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", result), null);
                    }
                }
            }
        });
    }

    @Override
    public void updateFirmware(final String file, final DeviceConnectionInfo info, final CommandCallback callback,
                               final ConnectionCallback connectionCallback) {
        if (communicationManager != null) {
            LogUtils.write(TAG, "Updating firmware via " + getActiveCommunicationType());
            // From USB_TLV the download needs a USB_HID connection.
            // ReconnectingFirmwareDownloadCallback repeats the TLV-to-HID switch on each retry.
            // Other channels use RetryingFirmwareDownloadCallback, which retries on the current
            // connection.
            if (getDeviceChannel() == DeviceCommunicationChannel.USB_TLV) {

                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();

                LogUtils.write(TAG, "Opening USB_HID connection");
                new USBHIDConnectionBehavior().connect(this, info, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
                        // retryCount is read when this callback is built, after HID opens. Later
                        // setRetryCount calls do not change the update in progress.
                        downloadFirmware(getDeviceChannel(), file,
                                new ReconnectingFirmwareDownloadCallback(file, info, retryCount, callback, connectionCallback));
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(TAG, "updateFirmware()::onOpenError");
                        // The TLV connection was already closed above, so after this error no
                        // channel is open.
                        callback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String message) {
                        LogUtils.write(TAG, "updateFirmware()::onClose");
                    }
                });
            }
            else {
                // On a reader opened over USB_HID, the first attempt goes through downloader, and
                // RetryingFirmwareDownloadCallback retries through communicationManager.downLoad.
                downloadFirmware(getDeviceChannel(), file, new RetryingFirmwareDownloadCallback(file, retryCount, callback, connectionCallback));
            }
        }
        else {
            // Without a prior open no download is attempted, and connectionCallback is not called.
            callback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        if (null != communicationManager && communicationManager.isConnected()) {
            return LandiHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
        } else {
            return CommunicationType.UNKNOWN;
        }
    }

    @Override
    public boolean isConnected() {
        return communicationManager != null && communicationManager.isConnected();
    }

    /**
     * Unlike getActiveCommunicationType, this ignores isConnected. With no manager it reports
     * AUDIOJACK, so callers that compare against USB_HID or USB_TLV take their fallback branch.
     */
    private DeviceCommunicationChannel getDeviceChannel() {
        if (communicationManager == null) {
            return DeviceCommunicationChannel.AUDIOJACK;
        } else {
            return communicationManager.getDeviceCommunicationChannel();
        }
    }

    /**
     * The channel is passed in and captured before the task is posted. USB_HID downloads go
     * through the shared downloader and other channels through the manager's own downLoad, and
     * both report to the same callback.
     */
    private void downloadFirmware(final DeviceCommunicationChannel channel, final String filePath, final DownloadCallbackAdapter callback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (channel == DeviceCommunicationChannel.USB_HID) {
                    downloader.downLoad(communicationManager, filePath, callback, true);
                } else {
                    communicationManager.downLoad(filePath, callback);
                }
            }
        });
    }

    /**
     * One instance is created for each execute call. It turns the SDK's exchange events into
     * CommandCallback calls tagged with the command it was built with.
     */
    public class CommandExchangeCallback implements CommunicationCallBack {

        public final Command command;
        public final String commandData;
        public final CommandCallback callback;

        public CommandExchangeCallback(Command command, String commandData, CommandCallback commandCallback) {
            this.command = command;
            this.commandData = commandData;
            this.callback = commandCallback;
        }

        @Override
        public void onError(int msgInt, final String msg) {
            final String METHOD_NAME = "onError";
            LogUtils.write(TAG, "LandiCommandCallback::" + METHOD_NAME + "::" + "msgInt::" + msgInt + "::" + "msg::" + msg);
            // getEnum maps the SDK integer onto the library's ErrorCode before any checks.
            ErrorCode error = ErrorCode.getEnum(msgInt);

            // A cancel reported through onError as CANCEL_EXCHANGE_SUCCESS is dropped, so
            // cancelExecute does not surface as an error to the caller.
            if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == error) {
                return;
            }

            // Errors that mean the link is gone are collapsed into CardReaderNotConnected.
            // DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE counts only when msg equals "usb device
            // unpluged" exactly, case included.
            if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == error
                    || ErrorCode.AUDIO_STREAM_INTERRUPTED == error
                    || ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == error
                    || ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == error
                    || ErrorCode.DEVICE_NOT_DETECTED == error
                    || (ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == error && msg.equals("usb device unpluged"))) {
                error = ErrorCode.CardReaderNotConnected;
            }

            callback.onError(command, error, msg, null);
        }

        @Override
        public void onProgress(byte[] msg) {
            // The progress bytes become a hex string, which is mapped to a ProgressMessage and
            // also passed on raw as additional info.
            String strMsg = ByteUtils.byteArray2HexString(msg);
            ProgressMessage progressMessage = LandiHelper.getProgressMessage(strMsg);

            LogUtils.write(TAG, "LandiCommandCallback::onProgress::" + strMsg + "::" + progressMessage);
            callback.onProgress(command, progressMessage, strMsg);
        }

        @Override
        public void onReceive(byte[] responseByteArray) {
            final String METHOD_NAME = "onReceive";
            LogUtils.write(TAG, "LandiCommandCallback::" + METHOD_NAME + "::" + "command::" + command + "::" + "data::" + ByteUtils.byteArray2HexString(responseByteArray));

            // The four LED sequence commands skip response parsing, and their raw response bytes
            // are delivered as success.
            if (command == Command.InternalUseOnly_StartLedSequence ||
                    command == Command.InternalUseOnly_RestartLedSequence ||
                    command == Command.InternalUseOnly_CancelLedSequence ||
                    command == Command.InternalUseOnly_ConfirmLedSequence) {
                callback.onSuccess(command, responseByteArray);
            } else {
                try {
                    // Any exception from parsing, whatever its cause, becomes
                    // InvalidCommandResponse with the fixed text "received empty response".
                    LandiResponse response = new LandiResponse(responseByteArray);

                    ErrorCode emvErrorCode = response.getErrorCode();
                    ResponseCode responseCode = response.responseCode();

                    // There is no default branch, so a ResponseCode other than Success, Error or
                    // Suspended produces no callback.
                    switch (responseCode) {
                        case Success: {
                            callback.onSuccess(command, response.getDataBytes());
                            break;
                        }
                        case Error: {
                            // These three error codes are delivered as success together with the
                            // response data, so the caller can tell them apart only from that
                            // data.
                            if (emvErrorCode == ErrorCode.RSAKeyNotFound
                                    || emvErrorCode == ErrorCode.CardExpired
                                    || emvErrorCode == ErrorCode.CardNotYetValid) {
                                callback.onSuccess(command, response.getDataBytes());
                            } else {
                                // Every other error carries the parsed ErrorCode, the response
                                // code as text, and the data bytes.
                                callback.onError(command, response.getErrorCode(), "Error Message: " + response.getResponseCode(), response.getDataBytes());
                            }
                            break;
                        }
                        case Suspended: {
                            callback.onSuspended(command);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.write(TAG, e);
                    callback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
                }
            }
        }

        @Override
        public void onTimeout() {
            final String METHOD_NAME = "onTimeout";
            LogUtils.write(TAG, "LandiCommandCallback::" + METHOD_NAME);
            // A timeout is reported with a fixed message and no response data.
            callback.onCommandTimeout(command, "Timeout exceeded");
        }

        @Override
        public void onSendOK() {
            final String METHOD_NAME = "onSendOK";
            LogUtils.write(TAG, "LandiCommandCallback::" + METHOD_NAME);
            // Echoes the hex exactly as given to execute, spaces included, because commandData
            // holds the unmodified string.
            callback.onCommandSent(command, commandData);
        }
    }

    /**
     * Receives the SDK's events for the open connection itself rather than for commands. Only
     * onError acts; the other methods only log.
     */
    public class ReaderConnectionCallback implements CommunicationCallBack {

        public ConnectionCallback connectionCallback;

        public ReaderConnectionCallback(ConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onError(int msgInt, String msg) {
            final String METHOD_NAME = "onError";
            LogUtils.write(TAG, "LandiConnectionCallback::" + METHOD_NAME + "::" + ErrorCode.getEnum(msgInt) + "::" + "message::" + msg);

            // On Bluetooth only error 20 closes the connection
            if (msgInt == 20 || getDeviceChannel() != DeviceCommunicationChannel.BLUETOOTH) {
                // close runs on Runner, clears communicationManager and passes msg to the same
                // ConnectionCallback that open was given, as onClose.
                close(msg, connectionCallback);
            }
        }

        @Override
        public void onProgress(byte[] data) {
            final String METHOD_NAME = "onProgress";
            String strData = ByteUtils.byteArray2HexString(data);
            LogUtils.write(TAG, "LandiConnectionCallback::" + METHOD_NAME + "::" + strData);
        }

        @Override
        public void onReceive(byte[] data) {
            final String METHOD_NAME = "onReceive";
            try {
                // Data that arrives on the connection outside a command is parsed only to be
                // logged. Parse failures are logged and swallowed.
                LandiResponse response = new LandiResponse(data);

                if (response.responseCode() == ResponseCode.Success) {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::" + METHOD_NAME + "::" + response.getData());
                } else {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::" + METHOD_NAME + "::" + response.getResponseCode());
                }
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
        }

        @Override
        public void onTimeout() {
            final String METHOD_NAME = "onTimeout";
            LogUtils.write(TAG, "LandiConnectionCallback::" + METHOD_NAME + "::");
        }

        @Override
        public void onSendOK() {
            final String METHOD_NAME = "onSendOK";
            LogUtils.write(TAG, "LandiConnectionCallback::" + METHOD_NAME + "::");
        }
    }

    public class CalibrationCallback implements CalibrateParamCallback {

        /**
         * Receives every calibration event without a null check, so it needs to be non-null.
         */
        public final CalibrationListener listener;

        public CalibrationCallback(CalibrationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgress(double schedule) {

            listener.onProgress(schedule);

        }

        @Override
        public void onInformation(String msg) {

            listener.onInformation(msg);

        }

        @Override
        public void onComplete(int result, CommParameter commParam) {
            // commParam is wrapped in the same CalibrationParameters type that open reads from
            // DeviceConnectionInfo.
            listener.onComplete(toCalibrationResult(result), new CalibrationParameters(commParam));
        }

        private CalibrationResult toCalibrationResult(int result) {
            CalibrationResult r;
            // 0 becomes Succeeded and -2 becomes Interrupted. -1 and any other value, such as 3,
            // become Failed.
            switch (result) {
                case 0:
                    r = CalibrationResult.Succeeded;
                    break;
                case -2:
                    r = CalibrationResult.Interrupted;
                    break;
                case -1:
                default:
                    r = CalibrationResult.Failed;
            }
            return r;
        }
    }

    /**
     * Base translation of SDK download events. The two retrying subclasses reuse it for their
     * final outcome. Both callbacks are called without null checks.
     */
    public class DownloadCallbackAdapter implements DownloadCallback {

        public CommandCallback commandCallback;
        public ConnectionCallback connectionCallback;

        public DownloadCallbackAdapter(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            this.commandCallback = commandCallback;
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onDownloadComplete() {
            final String METHOD_NAME = "onDownloadComplete";
            LogUtils.writeInfo(TAG, "LandiDownloadCallback::" + METHOD_NAME);
            // Success is reported first, then onClose with null on the connection callback.
            // communicationManager is not cleared here.
            commandCallback.onSuccess(Command.UpdateFirmware, null);
            connectionCallback.onClose(null);
        }

        @Override
        public void onDownloadError(int errorCode) {
            LogUtils.writeError(TAG, "LandiDownloadCallback::onDownloadError::" + errorCode);
            ErrorCode error;

            // Codes -1 to -15 each map to their own ErrorCode. Anything else, such as -20 or a
            // positive value, becomes DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (errorCode) {
                case -1:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    error = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    error = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    error = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    error = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    error = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    error = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    error = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    error = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // For -11 the connection callback's onClose fires before the command
                    // callback's onError, so the caller sees the close first.
                    connectionCallback.onClose(null);
                    break;
                case -12:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    error = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                default:
                    error = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            }

            commandCallback.onError(Command.UpdateFirmware, error, null, null);
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            LogUtils.write(TAG, "LandiDownloadCallback::onDownloadProgress::" + current + "/" + total);
            // current 40 and total 200 are sent as the text "40/200".
            commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, current + "/" + total);
        }
    }

    /**
     * Used for updates started from USB_TLV. Each retry returns to TLV, re-sends
     * EnableFirmwareUpdateMode, switches back to HID and restarts the download with this same
     * instance, so retryAttempts builds up across attempts.
     */
    public class ReconnectingFirmwareDownloadCallback extends DownloadCallbackAdapter {

        public final String className = ReconnectingFirmwareDownloadCallback.class.getSimpleName();
        public final String filePath;
        public final DeviceConnectionInfo connectionInfo;
        public int maxRetries;
        /**
         * Counts the retries started so far and is never reset. Retries stop once it equals
         * maxRetries.
         */
        public int retryAttempts = 0;

        public ReconnectingFirmwareDownloadCallback(String file, DeviceConnectionInfo deviceConnectionInfo, Integer retryCount,
                                             CommandCallback callback, ConnectionCallback connectionCallback) {
            super(callback, connectionCallback);
            this.filePath = file;
            this.connectionInfo = deviceConnectionInfo;
            this.maxRetries = retryCount;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(final int errorCode) {
            final String METHOD_NAME = "onDownloadError";
            LogUtils.write(className, METHOD_NAME + "::" + errorCode);

            // -14 (download suspended) is not retried
            if (retryAttempts != maxRetries && errorCode != -14) {
                // The pre-increment gives the number of the retry being started. With maxRetries
                // 3, the first error shows "Failed, retry attempt: 1 / 3". Once the third retry
                // fails, retryAttempts is 3 and the else branch ends the update.
                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, "Failed, retry attempt: " + ++retryAttempts + " / " + maxRetries);
                LogUtils.write(className, "retry firmware update : " + retryAttempts + " / " + maxRetries);

                // Without a manager, the retry is still counted and announced, but the error is
                // then reported as final through the base mapping.
                if (communicationManager == null) {
                    super.onDownloadError(errorCode);
                } else {
                    LogUtils.write(className, "Closing USB_HID connection");
                    communicationManager.closeDevice();

                    LogUtils.write(className, "Opening USB_TLV connection");

                    new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                        @Override
                        public void onOpenSuccess() {
                            // The reopened TLV connection is used to put the reader back into
                            // firmware update mode before HID is reopened for the transfer.
                            execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(),
                                    10000, new CommandCallback() {

                                        @Override
                                        public void onProgress(Command command, ProgressMessage progressMessage, String additionalInfo) {
                                            commandCallback.onProgress(Command.UpdateFirmware, progressMessage, additionalInfo);
                                        }

                                        @Override
                                        public void onSuccess(Command command, byte[] response) {
                                            LogUtils.write(className, "Closing USB_TLV connection");
                                            communicationManager.closeDevice();
                                            LogUtils.write(className, "Opening USB_HID connection");

                                            // getAdapter supplies the enclosing adapter from
                                            // inside the anonymous CommandCallback.
                                            new USBHIDConnectionBehavior().connect(getAdapter(), connectionInfo, new ConnectionCallback() {
                                                @Override
                                                public void onOpenSuccess() {
                                                    // The download restarts directly on the shared
                                                    // downloader, not through downloadFirmware or
                                                    // Runner, and reports to this same callback so that
                                                    // the retry count carries over.
                                                    downloader.downLoad(communicationManager, filePath, ReconnectingFirmwareDownloadCallback.this, true);
                                                }

                                                @Override
                                                public void onOpenError(DeviceStatus deviceStatus) {
                                                    LogUtils.write(className, "onOpenError, reopen USB_HID connection");
                                                    commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                                                }

                                                @Override
                                                public void onClose(String message) {
                                                    LogUtils.write(className, "onClose, reopen USB_HID connection");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Command command, ErrorCode error, String errorResponse, byte[] response) {
                                            // Errors keep the command they came with, so a failure
                                            // of the mode switch reaches the caller tagged
                                            // EnableFirmwareUpdateMode, while timeouts are
                                            // re-tagged as UpdateFirmware.
                                            commandCallback.onError(command, error, errorResponse, response);
                                        }

                                        @Override
                                        public void onSuspended(Command command) {
                                            commandCallback.onSuspended(command);
                                        }

                                        @Override
                                        public void onCommandSent(Command command, String data) {
                                        }

                                        @Override
                                        public void onCommandTimeout(Command command, String errorMessage) {
                                            commandCallback.onCommandTimeout(Command.UpdateFirmware, errorMessage);
                                        }
                                    });
                        }

                        @Override
                        public void onOpenError(DeviceStatus deviceStatus) {
                            LogUtils.write(className, "onOpenError, reopen USB_TLV connection");
                            commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                        }

                        @Override
                        public void onClose(String message) {
                            LogUtils.write(className, "onClose, reopen USB_TLV connection");
                        }

                    });
                }
            } else {

                // The final failure, including -14, also returns the reader to USB_TLV.
                // super.onDownloadError runs after connect returns, whatever the reopen's outcome.
                // A failed reopen adds its own CardReaderNotConnected error.
                if (communicationManager != null) {
                    communicationManager.closeDevice();
                }
                new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(className, "onOpenSuccess reopen USB_TLV connection");
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(className, "onOpenError, reopen USB_TLV connection");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onClose(String message) {
                        LogUtils.write(className, "onClose, reopen USB_TLV connection");
                    }
                });
                super.onDownloadError(errorCode);
            }
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            super.onDownloadProgress(current, total);
        }

        final LandiCommunicationAdapter getAdapter() {
            return LandiCommunicationAdapter.this;
        }
    }

    /**
     * Used for updates over any channel other than USB_TLV. Retries stay on the current
     * connection, re-send EnableFirmwareUpdateMode through execute, then call the manager's
     * downLoad with this same instance.
     */
    public class RetryingFirmwareDownloadCallback extends DownloadCallbackAdapter {

        public final String className = RetryingFirmwareDownloadCallback.class.getSimpleName();
        public final String filePath;
        public int maxRetries;
        public int retryAttempts = 0;

        public RetryingFirmwareDownloadCallback(String file, Integer retryCount, CommandCallback callback, ConnectionCallback connectionCallback) {
            super(callback, connectionCallback);
            this.filePath = file;
            this.maxRetries = retryCount;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(final int errorCode) {
            final String METHOD_NAME = "onDownloadError";
            LogUtils.write(className, METHOD_NAME + "::" + errorCode);

            // -14 (download suspended) is not retried
            if (retryAttempts != maxRetries && errorCode != -14) {
                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, "Failed, retry attempt: " + ++retryAttempts + " / " + maxRetries);
                LogUtils.write(className, "retry firmware update : " + retryAttempts + " / " + maxRetries);

                if (communicationManager == null) {
                    super.onDownloadError(errorCode);
                } else {
                    // execute posts to Runner and checks that the manager is connected, so a
                    // dropped link ends the retry through onError with CardReaderNotConnected.
                    execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(),
                            10000, new CommandCallback() {

                                @Override
                                public void onProgress(Command command, ProgressMessage progressMessage, String additionalInfo) {
                                    commandCallback.onProgress(Command.UpdateFirmware, progressMessage, additionalInfo);
                                }

                                @Override
                                public void onSuccess(Command command, byte[] response) {
                                    // Restarts the download through the manager directly, on the
                                    // thread that delivered the command's success, rather than
                                    // through downloadFirmware and Runner.
                                    communicationManager.downLoad(filePath, RetryingFirmwareDownloadCallback.this);
                                }

                                @Override
                                public void onError(Command command, ErrorCode error, String errorResponse, byte[] response) {
                                    // As in the reconnecting variant, errors from the mode switch
                                    // keep the EnableFirmwareUpdateMode tag.
                                    commandCallback.onError(command, error, errorResponse, response);
                                }

                                @Override
                                public void onSuspended(Command command) {
                                    commandCallback.onSuspended(command);
                                }

                                @Override
                                public void onCommandSent(Command command, String data) {
                                }

                                @Override
                                public void onCommandTimeout(Command command, String errorMessage) {
                                    commandCallback.onCommandTimeout(Command.UpdateFirmware, errorMessage);
                                }
                            });
                }
            } else {
                // The final failure reports the mapped error with no reconnect, unlike
                // ReconnectingFirmwareDownloadCallback.
                super.onDownloadError(errorCode);
            }
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            super.onDownloadProgress(current, total);
        }
    }
}
