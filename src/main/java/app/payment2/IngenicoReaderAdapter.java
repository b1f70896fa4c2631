/*
 * Adapts a card-reader SDK's PaymentDevice to the DeviceManager2 interface. It turns SDK callbacks
 * into StatusListener events and string-keyed result maps, which are posted through
 * DeviceUtils.post2. The lifecycle calls (loadCapabilities, activateReaderInternal, startSetup and
 * the release paths in ConnectionStatusHandler) move an integer state between needing
 * initialization, connected and releasing, and most entry points check that state or isInitialized
 * before touching the device. ConnectionStatusHandler receives connect, detection, disconnect and
 * error events and drives the follow-up work: hardware-type matching, automatic firmware checks,
 * setup and the ready report. The notify methods share the mutable fields readerStatus,
 * serialNumber, deviceType and lastKnownBatteryLevel and reset them as they report.
 */
package app.payment2;

import android.content.Context;
import android.media.AudioManager;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.FirmwareInfo;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import app.payment.PaymentCore;
import payment.callback.DialogCallback;
import payment.callback.DoneCallback;
import payment.callback.StatusListener;
import payment.device.DeviceManager2;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import app.roam.model.DeviceInfo;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.roam.types.RoamAction;
import app.roam.types.UserPromptResponse;
import device.util.DeviceUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance, reached through getInstance, owns the SDK device handle and all reader
 * state. The overridden DeviceManager2 methods map that contract onto reader operations, so each
 * is described below by what its body does.
 */
public final class IngenicoReaderAdapter extends DeviceManager2 {
    /**
     * Filled lazily by getInstance; as a public static field it can also be read or replaced
     * directly.
     */
    public static IngenicoReaderAdapter instance = null;
    public final Ingenico ingenicoSdk;
    public final PaymentDevice paymentDevice;
    /**
     * Registered with paymentDevice in the constructor and again whenever loadCapabilities or
     * showMessage stores a context. Its listener field is the StatusListener that connection
     * events report to.
     */
    public final ConnectionStatusHandler statusListener;
    public final PairingListener pairingListener;
    public Context context;
    /**
     * Read only by autoCheckFirmwareUpdate: when true, a connect skips the firmware check and
     * reports "0000" at once with the stored firmwareUpdateAction.
     */
    public boolean readerConnectedFlag;
    /**
     * Set before a reader is released to make way for LED pairing or activation.
     * notifyDisconnected passes it to the listener and then clears it, but only when a listener is
     * present.
     */
    public boolean releasePending;

    public DeviceType deviceType;
    public String serialNumber;
    /**
     * Last state reported to the listener; the notify methods and postReadyStatus set it, and
     * resetState puts it back to NotReady.
     */
    public DeviceState readerStatus;
    public ReaderCommType communicationType;
    /**
     * Holds the firmware action from the most recent FirmwareCheckCallback, as mapped by
     * PosMapper; resetState puts it back to UNKNOWN.
     */
    public ReceiptOption firmwareUpdateAction;
    public String hardwareTypePrefix;
    /**
     * True from the moment addCallback starts an update until that update's done callback runs;
     * resetState also clears it.
     */
    public boolean firmwareUpdateInProgress;
    public String readerFirmwareVersion;
    /**
     * Either -1 or -2 after resetBatteryLevel, or the level the reader last reported through
     * getBatteryLevel in setCallback.
     */
    public int lastKnownBatteryLevel;

    /**
     * Holds one of the InitializationState constants and is written only through
     * setInitializationState, so each change is logged.
     */
    public int initializationState;
    public boolean ledPairingPending;
    public boolean isInPairViaBluetoothMode;
    public boolean isInPairViaAudioJackMode;
    /**
     * Created by performLedPairing2 and cleared by startSetup and onDisconnected. While it is
     * null, confirmLedPairing and updateLedPairingHandler answer at once with a failure map.
     */
    public LedPairingResponder ledPairingHandler;

    public boolean unusedFlag;
    public boolean unusedStateFlag;

    /**
     * Cache for getDeviceProperties; resetState clears it so the next call asks the reader again.
     */
    public List<EntryMode> posEntryModes;

    // values of initializationState
    private static final class InitializationState {
        /**
         * Waiting for loadCapabilities, showMessage or activateReader; loadCapabilities and
         * showMessage act only in this state.
         */
        static final int NeedInitialization = 0;
        /**
         * Entered when paymentDevice reports itself initialized right after initialize(context).
         */
        static final int Connected = 1;
        /**
         * Set while a release is outstanding. requestLedPairing and activateReader refuse to start
         * in this state, and each release callback moves the state back to NeedInitialization.
         */
        static final int Releasing = 2;
    }

    /**
     * The status handler is registered as soon as the adapter exists, before loadCapabilities
     * runs. resetBatteryLevel is called after deviceType is set to UNKNOWN because its result
     * depends on that type.
     */
    public IngenicoReaderAdapter() {
        ingenicoSdk = Ingenico.getInstance();
        paymentDevice = ingenicoSdk.device();
        statusListener = new ConnectionStatusHandler();
        pairingListener = new PairingListener();
        deviceType = DeviceType.UNKNOWN;
        readerStatus = DeviceState.NotReady;
        communicationType = ReaderCommType.Unknown;
        firmwareUpdateAction = ReceiptOption.UNKNOWN;
        setInitializationState(InitializationState.NeedInitialization);
        resetBatteryLevel();
        paymentDevice.registerConnectionStatusUpdates(statusListener);
    }

    /**
     * Log tag used by most of the adapter's log lines; the firmware, setup and pairing paths log
     * under their own tags.
     */
    public static String getTag() {
        return "d0";
    }

    /**
     * Creates the adapter on the first call and returns the same object on every later call.
     */
    public static IngenicoReaderAdapter getInstance() {
        if (instance == null) {
            instance = new IngenicoReaderAdapter();
        }
        return instance;
    }

    /**
     * Returns false when no context has been stored yet or the audio service is unavailable;
     * otherwise it returns AudioManager.isWiredHeadsetOn. The firmware-check and detection paths
     * use the result as one of their branch conditions.
     */
    public static boolean isWiredHeadsetOn2(IngenicoReaderAdapter adapter) {
        Context adapterContext = adapter.context;
        boolean wiredHeadsetOn = false;
        if (adapterContext != null) {
            AudioManager audioManager = (AudioManager) adapterContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isWiredHeadsetOn()) {
                wiredHeadsetOn = true;
            }
        }
        return wiredHeadsetOn;
    }

    /**
     * Static, so the serial-number callback can call it with the outer instance. The serial number
     * travels as the tag of FirmwareCheckCallback, so the later status notification carries it.
     * Nothing is checked if the device dropped while the serial number was being read.
     */
    public static void autoCheckFirmwareUpdateForAudioJackReader(IngenicoReaderAdapter adapter, String serialNumber) {
        if (adapter.isInitialized()) {
            Logger.log("RFU", "autoCheckFirmwareUpdateForAudioJackReader: " + serialNumber, LogLevel.DEBUG);
            adapter.paymentDevice.checkFirmwareUpdate(adapter.new FirmwareCheckCallback(serialNumber, true));
        } else {
            Logger.log("RFU", "autoCheckFirmwareUpdateForAudioJackReader: " + serialNumber
                    + " ignoring since not connected to device", LogLevel.DEBUG);
        }
    }

    /**
     * Uses the SDK's connected() flag, which is separate from the paymentDevice.initialized() flag
     * that the lifecycle methods check.
     */
    @Override
    public boolean isInitialized() {
        return paymentDevice.connected();
    }

    /**
     * Sends a version read through the unified API's device manager for the current SDK device
     * type. True means only that the request was handed off. False means nothing was sent and the
     * handler will not be called, as when the reader is not connected or no device manager exists
     * for the type.
     */
    public final boolean readVersion2(final DeviceResponseHandler handler) {
        if (paymentDevice.connected()) {
            DeviceManager deviceManager = RoamReaderUnifiedAPI.getDeviceManager(paymentDevice.getType());
            if (deviceManager != null) {
                deviceManager.getConfigurationManager().readVersion(handler);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the serial number, device type and battery level, then posts onWarning(false, msg).
     * The fields are reset even when there is no listener.
     */
    public final void notifyError(StatusListener listener, String msg) {
        readerStatus = DeviceState.NotReady;
        deviceType = DeviceType.UNKNOWN;
        serialNumber = null;
        resetBatteryLevel();
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onWarning(false, msg);
            });
        }
    }

    /**
     * Marks the reader as being detected and posts onDeviceReady(false).
     */
    public final void notifyDetecting(StatusListener listener) {
        readerStatus = DeviceState.Detecting;
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onDeviceReady(false);
            });
        }
    }

    /**
     * Keeps deviceType and the battery level but drops the serial number, then posts
     * onReady(false).
     */
    public final void notifyNotReady(StatusListener listener) {
        readerStatus = DeviceState.NotReady;
        serialNumber = null;
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onReady(false);
            });
        }
    }

    /**
     * Resets the same fields as notifyError, then posts onConnected with the releasePending value
     * as it stood before this call.
     */
    public final void notifyDisconnected(StatusListener listener) {
        readerStatus = DeviceState.NotReady;
        deviceType = DeviceType.UNKNOWN;
        serialNumber = null;
        resetBatteryLevel();
        if (listener != null) {
            // Copied into a local because the flag is cleared below, possibly before the posted
            // task runs.
            boolean wasReleasePending = releasePending;
            DeviceUtils.post2(() -> {
                listener.onConnected(wasReleasePending);
            });
            releasePending = false;
        }
    }

    /**
     * Posts onDisconnected(false) while the reader is in SettingUp; shutdown calls this just
     * before reset starts setup.
     */
    public final void notifySettingUp(StatusListener listener) {
        readerStatus = DeviceState.SettingUp;
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onDisconnected(false);
            });
        }
    }

    /**
     * Drops the serial number and posts onSigned(false); SetupCallback calls it when setup returns
     * a nonzero result.
     */
    public final void notifySetupFailed(StatusListener listener) {
        readerStatus = DeviceState.NotReady;
        serialNumber = null;
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onSigned(false);
            });
        }
    }

    /**
     * Posts onBusy(false) without touching readerStatus. SetupCallback calls it just before
     * postReadyStatus, which sets the state to Ready.
     */
    public final void notifyReady(StatusListener listener) {
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onBusy(false);
            });
        }
    }

    /**
     * Forwards a firmware-check outcome as onTransactionResult. FirmwareCheckCallback passes its
     * mapped error code and tag; autoCheckFirmwareUpdate passes "0000" with a null tag.
     */
    public final void notifyStatus(StatusListener listener,
            String resultCode, ReceiptOption action, boolean isBackground, String tag) {
        if (listener != null) {
            DeviceUtils.post2(() -> {
                listener.onTransactionResult(false, resultCode, action, isBackground, tag);
            });
        }
    }

    /**
     * Sets the placeholder battery level from deviceType: -1 when the type is null or has ordinal
     * 1, 2, 4, 5, 6, 7 or 9, and -2 for any other ordinal. For example, ordinal 0 gives -2 and
     * ordinal 6 gives -1. setCallback uses the same ordinal set to decide whether to ask the
     * reader.
     */
    public final int resetBatteryLevel() {
        if (deviceType == null
                || deviceType.ordinal() == 1
                || deviceType.ordinal() == 2
                || deviceType.ordinal() == 4
                || deviceType.ordinal() == 5
                || deviceType.ordinal() == 6
                || deviceType.ordinal() == 7
                || deviceType.ordinal() == 9) {
            lastKnownBatteryLevel = -1;
        } else {
            lastKnownBatteryLevel = -2;
        }
        return lastKnownBatteryLevel;
    }

    /**
     * Clears per-reader data but leaves deviceType, the battery level, the context and the
     * initialization state alone; startSetup and the disconnect paths call it.
     */
    public final void resetState() {
        serialNumber = null;
        readerStatus = DeviceState.NotReady;
        firmwareUpdateAction = ReceiptOption.UNKNOWN;
        communicationType = ReaderCommType.Unknown;
        firmwareUpdateInProgress = false;
        hardwareTypePrefix = null;
        readerFirmwareVersion = null;
        posEntryModes = null;
    }

    /**
     * Logs the transition together with paymentDevice.initialized(), so the adapter's state can be
     * compared with the SDK's own flag.
     */
    public final void setInitializationState(int newInitializationState) {
        Logger.log(getTag(), "setInitializationState from " + initializationState + " -> " + newInitializationState +
            ", paymentDevice.initialized()? " + paymentDevice.initialized(), LogLevel.DEBUG);
        initializationState = newInitializationState;
    }

    /**
     * Configures the supported reader types and initializes the SDK. It does so only when a
     * context is given and the state is NeedInitialization, yet both rejected cases still return
     * true. An empty type list skips initialize but success stays true. Only an exception from the
     * type setter returns false.
     */
    @Override
    public boolean loadCapabilities(Context newContext, List<ReaderModel> models, ReaderCommType newCommunicationType) {
        boolean success = true;
        Logger.log(getTag(), "initReader::" + newCommunicationType + "::" + models, LogLevel.DEBUG);
        if (newContext == null) {
            Logger.log(getTag(), "ignoring due to null context", LogLevel.DEBUG);
        }
        else if (initializationState != InitializationState.NeedInitialization) {
            Logger.log(getTag(), "ignoring due to initializationState: " + initializationState, LogLevel.DEBUG);
        }
        else {
            // use last known device type as first item in the list of supported types
            DeviceType lastDevice = DeviceUtils.getLastDeviceType(newContext);
            List<DeviceType> supportedTypes = PosMapper.deviceTypesOf(models);
            if (null != lastDevice && supportedTypes.size() > 1 && supportedTypes.contains(lastDevice)) {
                ArrayList<DeviceType> modifiedList = new ArrayList<>(supportedTypes);
                // Reorders a copy so the last used type comes first. Example: supported [A, B, C]
                // with last type C gives offset 2, so C is removed and reinserted at 0, giving [C,
                // A, B]. With one type, or a last type not in the list, the order is kept.
                int offset = modifiedList.indexOf(lastDevice);
                if (offset > 0) {
                    DeviceType previousFirst = modifiedList.remove(offset);
                    modifiedList.add(0, previousFirst);
                }
                supportedTypes = modifiedList;
            }
            if (!supportedTypes.isEmpty()) {
                Logger.log(getTag(), "   MSDK.setDeviceTypes: " + supportedTypes.toString(), LogLevel.DEBUG);
                try {
                    // Other communication types, Bluetooth among them, pass no type list to the
                    // SDK and go straight to initialize.
                    if (ReaderCommType.Usb == newCommunicationType) {
                        paymentDevice.setUSBDeviceTypes(supportedTypes);
                    }
                    else if (ReaderCommType.AudioJack == newCommunicationType) {
                        paymentDevice.setAudioJackDeviceTypes(supportedTypes);
                    }
                } catch (Exception ex) {
                    Logger.log(getTag(), "exception: " + ex.getMessage(), LogLevel.DEBUG);
                    success = false;
                }
                // The communication type and context are stored only after the setter succeeded,
                // so a failure leaves the earlier values in place.
                if (success) {
                    communicationType = newCommunicationType;
                    context = newContext;
                    paymentDevice.registerConnectionStatusUpdates(statusListener);
                    Logger.log(getTag(), "   MSDK.initialize", LogLevel.DEBUG);
                    paymentDevice.initialize(context);
                    // Becomes Connected only if the SDK reports itself initialized right after
                    // initialize returns; otherwise the adapter stays open to another
                    // loadCapabilities call.
                    setInitializationState(paymentDevice.initialized() ? InitializationState.Connected : InitializationState.NeedInitialization);
                }
            } else {
                Logger.log(getTag(), "ignoring due to empty AJ list", LogLevel.DEBUG);
            }
            // Debug logging is set from the PaymentCore flag after every successful call,
            // including the empty-list case.
            if (success) {
                RoamReaderUnifiedAPI.enableDebugLogging(PaymentCore.debugEnabled);
            }
        }
        return success;
    }

    /**
     * Sets the SDK device type from the given model, then stores the context and hardware-type
     * prefix and re-registers the status handler. It does nothing unless the state is
     * NeedInitialization. The stored prefix is checked later in onConnected.
     */
    @Override
    public void showMessage(final Context ctx, ReaderModel newDeviceType, String newHardwareTypePrefix) {
        Logger.log(getTag(), "setDeviceType::" + newDeviceType + " hwPrefix: " + newHardwareTypePrefix, LogLevel.DEBUG);
        if (initializationState != InitializationState.NeedInitialization) {
            Logger.log(getTag(), "ignoring due to initializationState: " + initializationState, LogLevel.DEBUG);
        }
        else {
            // If the SDK rejects the type, nothing is stored, so the context and prefix keep their
            // earlier values.
            try {
                paymentDevice.setDeviceType(PosMapper.deviceTypeOf(newDeviceType));
            } catch (Exception ex) {
                Logger.log(getTag(), "setDeviceType: prevent exception", LogLevel.DEBUG);
                return;
            }
            context = ctx;
            hardwareTypePrefix = newHardwareTypePrefix;
            paymentDevice.registerConnectionStatusUpdates(statusListener);
        }
    }

    /**
     * Runs reader setup through a SetupCallback bound to the current status listener. shutdown
     * calls this when the reader reports that setup is required.
     */
    @Override
    public void reset() {
        Logger.log("SETUP", "setupReader", LogLevel.DEBUG);
        if (isInitialized()) {
            paymentDevice.setup(new SetupCallback(statusListener.listener));
        } else {
            Logger.log("SETUP", "    ignoring since not connected to device", LogLevel.DEBUG);
        }
    }

    /**
     * Releases the reader and returns true in every case. resetState runs first, so per-reader
     * data is gone before the release completes. When initialized, the state stays Releasing until
     * the release callback returns it to NeedInitialization and posts the caller's done. When not
     * initialized, done is called directly on the calling thread rather than posted.
     */
    @Override
    public boolean startSetup(DoneCallback callback) {
        Logger.log(getTag(), "freeReader", LogLevel.DEBUG);
        resetState();
        boolean initialized = paymentDevice.initialized();
        // Abandons any LED pairing in progress; confirmLedPairing then answers with a failure map.
        ledPairingHandler = null;
        if (initialized) {
            setInitializationState(InitializationState.Releasing);
            ReleaseHandler releaseDeviceCallback = new ReleaseHandler() {
                @Override
                public void done() {
                    Logger.log(getTag(), "freeReader: RoamReleaseReaderCallback done", LogLevel.DEBUG);
                    setInitializationState(InitializationState.NeedInitialization);
                    if (null != callback) {
                        DeviceUtils.post2(callback::done);
                    }
                }
            };
            try {
                paymentDevice.release(releaseDeviceCallback);
            } catch (Exception ex) {
                Logger.log(getTag(), "freeReader: prevent exception releasing device", LogLevel.DEBUG);
                releaseDeviceCallback.done();
            }
        } else {
            setInitializationState(InitializationState.NeedInitialization);
            if (null != callback) {
                callback.done();
            }
        }
        return true;
    }

    /**
     * Reports the battery level as a map with DF39 and BatteryLevel entries; nothing is posted
     * while the device is not connected. For types outside the ordinal set 1, 2, 4, 5, 6, 7 and 9,
     * the placeholder from resetBatteryLevel is sent without asking the reader; otherwise the
     * reader is queried.
     */
    @Override
    public void setCallback(DialogCallback<String, String> callback) {
        if (!isInitialized()) {
            Logger.log(getTag(), "    ignoring since not connected to device", LogLevel.DEBUG);
        }
        else {
            Logger.log(getTag(), "getBatteryLevel", LogLevel.DEBUG);
            // postReadyStatus sets deviceType from the SDK once the serial number arrives; before
            // that, it holds UNKNOWN or the last type reported.
            int ordinal = deviceType.ordinal();
            if (ordinal != 1 && ordinal != 2 && ordinal != 4 && ordinal != 5 && ordinal != 6 && ordinal != 7
                    && ordinal != 9) {
                // this reader type cannot report its battery level
                int batteryLevel = resetBatteryLevel();
                Logger.log(getTag(), "    battery level: " + batteryLevel, LogLevel.DEBUG);
                Map<String, String> dataStore = new HashMap<>();
                dataStore.put("DF39", "0000");
                dataStore.put("BatteryLevel", Integer.toString(batteryLevel));
                DeviceUtils.post2(() -> {
                    callback.onResponse(dataStore);
                });
            }
            else {
                // The reader answers through the callback, and the map is posted only when a
                // DialogCallback was given.
                paymentDevice.getBatteryLevel(new GetBatteryLevelCallback() {
                    @Override
                    public void done(Integer callbackResult, Integer batteryLevel) {
                        // A nonzero result stores -1, so the posted map carries either the
                        // reported level or -1.
                        if (callbackResult == 0) {
                            lastKnownBatteryLevel = batteryLevel;
                        }
                        else {
                            lastKnownBatteryLevel = -1;
                        }
                        Logger.log(getTag(), "    lastKnownBatteryLevel: " + lastKnownBatteryLevel, LogLevel.DEBUG);
                        if (null != callback) {
                            Map<String, String> dataStore = new HashMap<>();
                            dataStore.put("DF39", "0000");
                            dataStore.put("BatteryLevel", Integer.toString(lastKnownBatteryLevel));
                            DeviceUtils.post2(() -> {
                                callback.onResponse(dataStore);
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * When connected, starts a firmware update, sending progress maps through onResultData and a
     * final map through onResponse. When not connected, it posts a fixed response built by
     * PosMapper.requestMap instead.
     */
    @Override
    public void addCallback(DialogCallback<String, String> callback) {
        if (isInitialized()) {
            Logger.log("RFU", "updateFirmware", LogLevel.DEBUG);
            // Set before the SDK call, so the flag is already true when the first progress report
            // arrives.
            firmwareUpdateInProgress = true;
            paymentDevice.updateFirmware(new UpdateFirmwareCallback() {
                // A single map instance collects every progress report, whether install or
                // download, each report posts a copy of it, and it is cleared in done.
                private Map<String, String> progressValues = new HashMap<>();

                @Override
                public void updateProgress(Integer current, Integer total) {
                    progressValues.put("ProgressCurrent", current.toString());
                    progressValues.put("ProgressTotal", total.toString());
                    progressValues.put("ProgressMessage", DisplayMessage.InstallingReaderFirmware.toString());
                    if (null != callback) {
                        Map<String, String> progressSnapshot = new HashMap<>(progressValues);
                        DeviceUtils.post2(() -> {
                            callback.onResultData(progressSnapshot);
                        });
                    }
                }

                @Override
                public void downloadProgress(Long current, Long total) {
                    progressValues.put("ProgressCurrent", current.toString());
                    progressValues.put("ProgressTotal", total.toString());
                    progressValues.put("ProgressMessage", DisplayMessage.DownloadingReaderFirmware.toString());
                    if (null != callback) {
                        Map<String, String> progressSnapshot = new HashMap<>(progressValues);
                        DeviceUtils.post2(() -> {
                            callback.onResultData(progressSnapshot);
                        });
                    }
                }

                // Discards the collected progress values, then posts the final result, which
                // PosMapper.requestParams builds from the SDK code.
                @Override
                public void done(Integer callbackResult) {
                    Logger.log(getTag(), "UpdateFirmwareCallback.done", LogLevel.DEBUG);
                    progressValues.clear();
                    if (null != callback) {
                        DeviceUtils.post2(() -> {
                            callback.onResponse(PosMapper.requestParams(RoamAction.UpdateFirmware, callbackResult));
                        });
                    }
                    firmwareUpdateInProgress = false;
                }
            });
        } else {
            Logger.log("RFU", "updateFirmware: ignoring since not connected to device", LogLevel.DEBUG);
            DeviceUtils.post2(() -> {
                callback.onResponse(PosMapper.requestMap(RoamAction.UpdateFirmware, "5061"));
            });
        }
    }

    /**
     * Maps the type ordinal to a disconnected-state drawable id. Ordinals 0, 1, 2, 4, 5, 6, 7 and
     * 9 have one; any other ordinal or a null type gives null. The same ordinal set appears in
     * getCardEntryDisconnectedCode, getPlugAndPlayDisconnectedCode, getMaxRetries and getTimeout,
     * so adding a type means extending every one of these switches.
     */
    public final Integer getDisconnectedCode(DeviceType deviceType) {
        Integer code = null;
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    code = DrawableIds.g5x_disconnected;
                    break;
                case 1:
                    code = DrawableIds.rp350x_disconnected;
                    break;
                case 2:
                    code = DrawableIds.rp750_disconnected;
                    break;
                case 4:
                    code = DrawableIds.rp450c_disconnected;
                    break;
                case 5:
                    code = DrawableIds.moby3000_disconnected;
                    break;
                case 6:
                    code = DrawableIds.rp45bt_disconnected;
                    break;
                case 7:
                    code = DrawableIds.moby8500_disconnected;
                    break;
                case 9:
                    code = DrawableIds.moby5500_disconnected;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Card-entry variant of getDisconnectedCode, covering the same ordinals and returning null for
     * the rest.
     */
    public final Integer getCardEntryDisconnectedCode(DeviceType deviceType) {
        Integer code = null;
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    code = DrawableIds.card_entry_g5x_disconnected;
                    break;
                case 1:
                    code = DrawableIds.card_entry_rp350x_disconnected;
                    break;
                case 2:
                    code = DrawableIds.card_entry_rp750_disconnected;
                    break;
                case 4:
                    code = DrawableIds.card_entry_rp450c_disconnected;
                    break;
                case 5:
                    code = DrawableIds.card_entry_moby3000_disconnected;
                    break;
                case 6:
                    code = DrawableIds.card_entry_rp45bt_disconnected;
                    break;
                case 7:
                    code = DrawableIds.card_entry_moby8500_disconnected;
                    break;
                case 9:
                    code = DrawableIds.card_entry_moby5500_disconnected;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Plug-and-play variant of getDisconnectedCode, covering the same ordinals and returning null
     * for the rest.
     */
    public final Integer getPlugAndPlayDisconnectedCode(DeviceType deviceType) {
        Integer code = null;
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    code = DrawableIds.plug_and_play_g5x_disconnected;
                    break;
                case 1:
                    code = DrawableIds.plug_and_play_rp350x_disconnected;
                    break;
                case 2:
                    code = DrawableIds.plug_and_play_rp750_disconnected;
                    break;
                case 4:
                    code = DrawableIds.plug_and_play_rp450c_disconnected;
                    break;
                case 5:
                    code = DrawableIds.plug_and_play_moby3000_disconnected;
                    break;
                case 6:
                    code = DrawableIds.plug_and_play_rp45bt_disconnected;
                    break;
                case 7:
                    code = DrawableIds.plug_and_play_moby8500_disconnected;
                    break;
                case 9:
                    code = DrawableIds.plug_and_play_moby5500_disconnected;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Asks the SDK for its current type and maps it; any exception, from either call, yields
     * ReaderModel.UNKNOWN.
     */
    @Override
    public ReaderModel getDeviceInfo() {
        try {
            DeviceType devType = paymentDevice.getType();
            return PosMapper.deviceModelOf(devType);
        } catch (Exception ex) {
            // ignore
        }
        return ReaderModel.UNKNOWN;
    }

    /**
     * Builds a capability map keyed by DeviceInfoKey from the cached deviceType. EnumMap accepts
     * null values, so keys stored with null are present but carry no value. An unlisted ordinal or
     * a null type leaves only the three entries set before the switch.
     */
    @Override
    public Map<DeviceInfoKey, Object> getInfoMap() {
        Map<DeviceInfoKey, Object> map = new EnumMap<>(DeviceInfoKey.class);
        map.put(DeviceInfoKey.LibraryName, "Mobile SDK");
        map.put(DeviceInfoKey.SoftwareVersion, ingenicoSdk.getVersion());
        map.put(DeviceInfoKey.AdditionalVersionInfo, "Type: " + deviceType);
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    map.put(DeviceInfoKey.HardwareVersion, "G2x");
                    map.put(DeviceInfoKey.MagCapable, null);
                    break;
                case 1:
                    map.put(DeviceInfoKey.HardwareVersion, "RP350x");
                    map.put(DeviceInfoKey.MagCapable, null);
                    map.put(DeviceInfoKey.EMVCapable, null);
                    map.put(DeviceInfoKey.SupportInitialization, true);
                    break;
                // Ordinals 2 and 7 add PinCapable, then fall through to take every entry of the 4,
                // 5, 6 and 9 group.
                case 2:
                case 7:
                    map.put(DeviceInfoKey.PinCapable, null);
                    // fall through
                case 4:
                case 5:
                case 6:
                case 9:
                    map.put(DeviceInfoKey.MagCapable, null);
                    map.put(DeviceInfoKey.MagContactlessCapable, true);
                    map.put(DeviceInfoKey.EMVContactlessCapable, true);
                    map.put(DeviceInfoKey.EMVCapable, null);
                    map.put(DeviceInfoKey.SupportInitialization, true);
                    break;
                default:
                    break;
            }
        }
        return map;
    }

    /**
     * Reads the reader's version info and posts the major and minor versions of the user, control,
     * init, user-config and debug-config files. Returns readVersion2's result, so false means the
     * callback will not be called. When the response lacks ReaderVersionInfo, an empty map is
     * posted.
     */
    @Override
    public boolean canSetup(final DialogCallback<String, String> callback) {
        return readVersion2(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                Map<String, String> outCallbackData = new HashMap<>();
                // Extract initialization related data and pass to callback in outCallbackData
                if (data.containsKey(Parameter.ReaderVersionInfo)) {
                    ReaderVersionInfo readerVerInfo = (ReaderVersionInfo) data.get(Parameter.ReaderVersionInfo);
                    // Placeholders that are posted when the reader lists no file of that type.
                    String firmwareVersionMajorInit = "????";
                    String firmwareVersionMinorInit = "??";
                    String firmwareVersionMajorUserCfg = "????";
                    String firmwareVersionMinorUserCfg = "??";
                    String firmwareVersionMajorDebugCfg = "????";
                    String firmwareVersionMinorDebugCfg = "??";
                    // File types are compared exactly, including the trailing space in "INIT ",
                    // and a later entry of the same type overwrites an earlier one.
                    for (FileVersionInfo currentInfo : readerVerInfo.getParameterFileVersions()) {
                        if ("INIT ".equals(currentInfo.fileType)) {
                            firmwareVersionMajorInit = currentInfo.version;
                            firmwareVersionMinorInit = currentInfo.verFlag;
                        } else if ("USCFG".equals(currentInfo.fileType)) {
                            firmwareVersionMajorUserCfg = currentInfo.version;
                            firmwareVersionMinorUserCfg = currentInfo.verFlag;
                        } else if ("DBCFG".equals(currentInfo.fileType)) {
                            firmwareVersionMajorDebugCfg = currentInfo.version;
                            firmwareVersionMinorDebugCfg = currentInfo.verFlag;
                        }
                    }
                    // Only the first entry of the user file versions is reported.
                    outCallbackData.put("FirmwareVersionMajorUser", readerVerInfo.getUserFileVersions().get(0).version);
                    outCallbackData.put("FirmwareVersionMinorUser", readerVerInfo.getUserFileVersions().get(0).verFlag);
                    outCallbackData.put("FirmwareVersionMajorControl", readerVerInfo.getControlFileVersion().version);
                    outCallbackData.put("FirmwareVersionMinorControl", readerVerInfo.getControlFileVersion().verFlag);
                    outCallbackData.put("FirmwareVersionMajorInit", firmwareVersionMajorInit);
                    outCallbackData.put("FirmwareVersionMinorInit", firmwareVersionMinorInit);
                    outCallbackData.put("FirmwareVersionMajorUserCfg", firmwareVersionMajorUserCfg);
                    outCallbackData.put("FirmwareVersionMinorUserCfg", firmwareVersionMinorUserCfg);
                    outCallbackData.put("FirmwareVersionMajorDebugCfg", firmwareVersionMajorDebugCfg);
                    outCallbackData.put("FirmwareVersionMinorDebugCfg", firmwareVersionMinorDebugCfg);
                }
                DeviceUtils.post2(() -> {
                    callback.onResponse(outCallbackData);
                });
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String msg) {
            }
        });
    }

    /**
     * Posts the hardware type, serial number, kernel, key and PED versions, plus the boot, control
     * and user firmware versions. A null callback returns false before any request is sent.
     * onConnected reads ReaderHardwareType from this map, and postReadyStatus reads
     * FirmwareVersionUser.
     */
    @Override
    public boolean isSetupComplete(final DialogCallback<String, String> callback) {
        return null != callback && readVersion2(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                Map<String, String> outCallbackData = new HashMap<>();
                // Extract reader version data and pass to callback in outCallbackData
                if (data.containsKey(Parameter.ReaderVersionInfo)) {
                    ReaderVersionInfo readerVerInfo = (ReaderVersionInfo) data.get(Parameter.ReaderVersionInfo);
                    outCallbackData.put("ReaderHardwareType", readerVerInfo.getHardwareType());
                    outCallbackData.put("ReaderProductSerialNumber", readerVerInfo.getProductSerialNumber());
                    outCallbackData.put("ReaderVersionEmvKernel", readerVerInfo.getEmvKernelVersion());
                    outCallbackData.put("ReaderVersionKey", readerVerInfo.getKeyVersion());
                    outCallbackData.put("ReaderVersionPed", readerVerInfo.getPedVersion());
                    // Joins version and verFlag with a dot; for example, version "1234" with
                    // verFlag "05" becomes "1234.05". A missing file gives null instead.
                    outCallbackData.put("FirmwareVersionBoot", readerVerInfo.getBootFileVersion() == null ? null :
                            readerVerInfo.getBootFileVersion().version + "." + readerVerInfo.getBootFileVersion().verFlag);
                    outCallbackData.put("FirmwareVersionControl", readerVerInfo.getControlFileVersion() == null ? null :
                            readerVerInfo.getControlFileVersion().version + "." + readerVerInfo.getControlFileVersion().verFlag);
                    outCallbackData.put("FirmwareVersionUser", readerVerInfo.getUserFileVersions() == null || readerVerInfo.getUserFileVersions().get(0) == null ? null :
                            readerVerInfo.getUserFileVersions().get(0).version + "." + readerVerInfo.getUserFileVersions().get(0).verFlag);
                }
                DeviceUtils.post2(() -> {
                    callback.onResponse(outCallbackData);
                });
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String msg) {
            }
        });
    }

    /**
     * Returns the connected-state drawable id for the cached deviceType, over the same ordinals as
     * getDisconnectedCode, or null for any other ordinal or a null type.
     */
    @Override
    public Integer getMaxRetries() {
        Integer code = null;
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    code = DrawableIds.g5x_connected;
                    break;
                case 1:
                    code = DrawableIds.rp350x_connected;
                    break;
                case 2:
                    code = DrawableIds.rp750_connected;
                    break;
                case 4:
                    code = DrawableIds.rp450c_connected;
                    break;
                case 5:
                    code = DrawableIds.moby3000_connected;
                    break;
                case 6:
                    code = DrawableIds.rp45bt_connected;
                    break;
                case 7:
                    code = DrawableIds.moby8500_connected;
                    break;
                case 9:
                    code = DrawableIds.moby5500_connected;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Returns the plug-and-play connected-state drawable id for the cached deviceType, or null for
     * any other ordinal or a null type.
     */
    @Override
    public Integer getTimeout() {
        Integer code = null;
        if (deviceType != null) {
            switch (deviceType.ordinal()) {
                case 0:
                    code = DrawableIds.plug_and_play_g5x_connected;
                    break;
                case 1:
                    code = DrawableIds.plug_and_play_rp350x_connected;
                    break;
                case 2:
                    code = DrawableIds.plug_and_play_rp750_connected;
                    break;
                case 4:
                    code = DrawableIds.plug_and_play_rp450c_connected;
                    break;
                case 5:
                    code = DrawableIds.plug_and_play_moby3000_connected;
                    break;
                case 6:
                    code = DrawableIds.plug_and_play_rp45bt_connected;
                    break;
                case 7:
                    code = DrawableIds.plug_and_play_moby8500_connected;
                    break;
                case 9:
                    code = DrawableIds.plug_and_play_moby5500_connected;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    /**
     * Waits for the card to be removed, then posts DF39 "0000" when the SDK reports 0 and "0006"
     * for any other result. When the device is not connected nothing is posted, so the callback is
     * not called.
     */
    @Override
    public void removeCallback(final DialogCallback<String, String> callback) {
        if (isInitialized()) {
            paymentDevice.waitForCardRemoval(0, new WaitForCardRemovalCallback() {
                @Override
                public void done(Integer callbackResult) {
                    Map<String, String> dataStore = new HashMap<>();
                    dataStore.put("DF39", ((callbackResult == 0) ? "0000" : "0006"));

                    DeviceUtils.post2(() -> {
                        callback.onResponse(dataStore);
                    });
                }
            });
        }
    }

    /**
     * Reads the allowed POS entry modes once and caches them. Returns null while disconnected if
     * nothing is cached yet. A cached list is returned until resetState clears it.
     */
    @Override
    public List<EntryMode> getDeviceProperties() {
        if (posEntryModes == null) {
            if (isInitialized()) {
                posEntryModes = PosMapper.entryModesOf(paymentDevice.allowedPOSEntryModes());
            } else {
                Logger.log(getTag(), "Ignoring call to get POS entry mode since not connected to device", LogLevel.DEBUG);
            }
        }
        return posEntryModes;
    }

    /**
     * Reports the reader as ready in chained steps: read the serial number, store the state,
     * serial and type, then read the version, and only then post onSetup(false). The result code
     * of the serial-number read is not examined, so the fields take whatever the callback
     * supplies. An exception from either SDK call is logged and ends the chain without notifying
     * the listener.
     */
    public final void postReadyStatus(final StatusListener listener, final DeviceState state) {
        Logger.log(getTag(), "postReadyStatus", LogLevel.DEBUG);
        if (isInitialized()) {
            try {
                Logger.log(getTag(), "    first call getDeviceSerialNumber", LogLevel.DEBUG);
                paymentDevice.getDeviceSerialNumber(new GetSerialNumberCallback() {
                    @Override
                    public void done(Integer callbackResult, String newSerialNumber) {
                        readerStatus = state;
                        serialNumber = newSerialNumber;
                        deviceType = paymentDevice.getType();
                        // Saved through DeviceUtils so the next loadCapabilities call can try this
                        // type first.
                        DeviceUtils.saveLastDeviceType(context, deviceType);
                        Logger.log(getTag(), "GetSerialNumberCallback.done: " + deviceType + ", " + newSerialNumber + ", " + state, LogLevel.DEBUG);
                        Logger.log(getTag(), "    second call getReaderVersion", LogLevel.DEBUG);
                        try {
                            // The listener hears the reader is ready (onSetup) only after the version
                            // read returns. If readVersion2 could not send the request, the
                            // listener is never called.
                            isSetupComplete(new DialogCallback<String, String>() {
                                @Override
                                public void onResponse(Map<String, String> result) {
                                    readerFirmwareVersion = result.get("FirmwareVersionUser");
                                    Logger.log(getTag(), "    done getting reader version: " + readerFirmwareVersion, LogLevel.DEBUG);
                                    if (listener != null) {
                                        DeviceUtils.post2(() -> listener.onSetup(false));
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Logger.log(getTag(), "    exception calling getReaderVersion: " + ex.getMessage(), LogLevel.DEBUG);
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.log(getTag(), "    exception calling getDeviceSerialNumber: " + ex.getMessage(), LogLevel.DEBUG);
            }
        } else {
            Logger.log(getTag(), "    ignoring since not connected to device", LogLevel.DEBUG);
        }
    }

    /**
     * Asks the reader whether setup is needed, then either runs setup or reports Ready through
     * postReadyStatus.
     */
    @Override
    public void shutdown() {
        Logger.log("SETUP", "setupReaderIfRequired", LogLevel.DEBUG);
        if (isInitialized()) {
            paymentDevice.checkDeviceSetup(new CheckDeviceSetupCallback() {
                @Override
                public void done(Integer callbackResult, Boolean deviceSetupRequired) {
                    Logger.log("SETUP", "CheckDeviceSetupCallback.done: " + deviceSetupRequired + ", " + callbackResult, LogLevel.DEBUG);
                    // Checked again because the reader may disconnect while the SDK check is
                    // running; in that case nothing is reported.
                    if (isInitialized()) {
                        // Setup runs only when setup is required and the result code is exactly 0;
                        // a failed check falls through to the ready report instead.
                        if (deviceSetupRequired && (null != callbackResult && callbackResult == 0)) {
                            notifySettingUp(statusListener.listener);
                            reset();
                        } else {
                            Logger.log("SETUP", "skipSetupReader, propagate DeviceState.Ready", LogLevel.DEBUG);
                            postReadyStatus(statusListener.listener, DeviceState.Ready);
                        }
                    } else {
                        Logger.log("SETUP", "CheckDeviceSetupCallback.done: do nothing,could not communicate with device!", LogLevel.DEBUG);
                    }
                }
            });
        } else {
            Logger.log("SETUP", "    ignoring since not connected to device", LogLevel.DEBUG);
        }
    }

    /**
     * Starts LED pairing with the given device. If the SDK is initialized, the current reader is
     * released first and pairing starts from the release callback. releasePending is set so that a
     * later notifyDisconnected reports true.
     */
    public void requestLedPairing(final DialogCallback<String, String> callback, final DeviceInfo deviceInfo) {
        Logger.log(getTag(), "requestLedPairing", LogLevel.DEBUG);
        // Only a release in progress blocks pairing; NeedInitialization and Connected both
        // proceed.
        if (initializationState == InitializationState.Releasing) {
            Logger.log(getTag(), "    ignoring due to initializationState: " + initializationState, LogLevel.DEBUG);
        }
        else {
            Logger.log(getTag(), "    paymentDevice.initialized():" + paymentDevice.initialized(), LogLevel.DEBUG);
            if (paymentDevice.initialized()) {
                releasePending = true;
                Logger.log(getTag(), "    first, release current reader", LogLevel.DEBUG);
                startSetup(new DoneCallback() {
                    @Override
                    public void done() {
                        Logger.log(getTag(), "    second, call performLedPairing()", LogLevel.DEBUG);
                        performLedPairing2(callback, deviceInfo);
                    }
                });
            } else {
                Logger.log(getTag(), "    simply call performLedPairing()", LogLevel.DEBUG);
                performLedPairing2(callback, deviceInfo);
            }
        }
    }

    /**
     * Switches to Bluetooth, selects the described device and hands ledPairingHandler to
     * initialize; confirmLedPairing later drives that handler's confirmationCallback. The
     * initialization state is not changed here. Any exception posts a map with DF39 "5052" when a
     * callback was given.
     */
    public final void performLedPairing2(DialogCallback<String, String> callback, DeviceInfo deviceInfo) {
        Logger.log(getTag(), "performLedPairing", LogLevel.DEBUG);
        try {
            ledPairingHandler = new LedPairingResponder();
            ledPairingHandler.callback = callback;
            communicationType = ReaderCommType.Bluetooth;
            paymentDevice.setDeviceType(PosMapper.deviceTypeOf(deviceInfo.getProvider()));
            paymentDevice.select(PosMapper.deviceFrom(deviceInfo));
            paymentDevice.initialize(context, ledPairingHandler);
        } catch (Exception e) {
            Logger.log(getTag(), "    exception calling performLedPairing: " + e.getMessage(), LogLevel.DEBUG);
            if (callback != null) {
                Map<String, String> dataStore = new HashMap<>();
                dataStore.put("DF39", "5052");
                DeviceUtils.post2(() -> {
                    callback.onResponse(dataStore);
                });
            }
        }
    }

    /**
     * Swaps in the new callback before acting, so replies to this step go to the caller of
     * confirmLedPairing. With no handler, a DF39 "5052" map is posted at once.
     */
    public void confirmLedPairing(final DialogCallback<String, String> callback, UserPromptResponse response) {
        final String tag = "confirmLedPairing";
        Logger.log(getTag(), tag, LogLevel.DEBUG);
        if (ledPairingHandler != null) {
            ledPairingHandler.callback = callback;
            // Only Cancel, Confirm and Restart act on the pairing controller. Any other response
            // only replaces the handler's callback.
            switch (response) {
                case Cancel:
                    ledPairingHandler.confirmationCallback.cancel();
                    break;
                case Confirm:
                    ledPairingHandler.confirmationCallback.confirm();
                    break;
                case Restart:
                    ledPairingHandler.confirmationCallback.restartLedPairingSequence();
                    break;
            }
        } else {
            Logger.log(getTag(), "   callback is null so immediately fail", LogLevel.DEBUG);
            Map<String, String> dataStore = new HashMap<>();
            dataStore.put("DF39", "5052");
            DeviceUtils.post2(() -> {
                callback.onResponse(dataStore);
            });
        }
    }

    /**
     * Points the LED pairing handler at a new callback without sending anything to the reader.
     * With no handler, the new callback gets the same "5052" map as confirmLedPairing.
     */
    public void updateLedPairingHandler(final DialogCallback<String, String> callback) {
        Logger.log(getTag(), "updateLedPairingHandler", LogLevel.DEBUG);
        if (ledPairingHandler != null) {
            ledPairingHandler.callback = callback;
        } else {
            Logger.log(getTag(), "   callback is null so immediately fail", LogLevel.DEBUG);
            Map<String, String> dataStore = new HashMap<>();
            dataStore.put("DF39", "5052");
            DeviceUtils.post2(() -> {
                callback.onResponse(dataStore);
            });
        }
    }

    /**
     * Follows the same release-then-continue pattern as requestLedPairing, but continues with
     * activateReaderInternal; it is refused only while a release is running.
     */
    public void activateReader(final DeviceInfo deviceInfo) {
        Logger.log(getTag(), "MSDK component activateReader", LogLevel.DEBUG);
        if (initializationState == InitializationState.Releasing) {
            Logger.log(getTag(), "    ignoring due to initializationState: " + initializationState, LogLevel.DEBUG);
        }
        else {
            if (paymentDevice.initialized()) {
                releasePending = true;
                Logger.log(getTag(), "    first, release current reader", LogLevel.DEBUG);
                startSetup(new DoneCallback() {
                    @Override
                    public void done() {
                        Logger.log(getTag(), "    second, activate reader", LogLevel.DEBUG);
                        activateReaderInternal(deviceInfo);
                    }
                });
            }
            else {
                Logger.log(getTag(), "    simply activate reader", LogLevel.DEBUG);
                activateReaderInternal(deviceInfo);
            }
        }
    }

    /**
     * Selects and initializes the described reader with the stored context, so it does nothing
     * until loadCapabilities or showMessage has stored one. The communication type is taken from
     * deviceInfo.getRegion. The state becomes Connected only if the SDK reports itself
     * initialized. An exception is logged and leaves the state unchanged.
     */
    public final void activateReaderInternal(DeviceInfo deviceInfo) {
        try {
            if (context != null) {
                communicationType = deviceInfo.getRegion();
                paymentDevice.setDeviceType(PosMapper.deviceTypeOf(deviceInfo.getProvider()));
                paymentDevice.select(PosMapper.deviceFrom(deviceInfo));
                paymentDevice.initialize(context);
                setInitializationState(paymentDevice.initialized() ? InitializationState.Connected : InitializationState.NeedInitialization);
            }
        } catch (Exception e) {
            Logger.log(getTag(), "    exception calling activateReader: " + e.getMessage(), LogLevel.DEBUG);
        }
    }

    /**
     * Completion handler for paymentDevice.setup. The listener is fixed when reset creates the
     * handler, so a later change to statusListener.listener does not redirect this result.
     */
    public class SetupCallback implements DeviceSetupCallback {
        public StatusListener listener;

        public SetupCallback(StatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void done(Integer callbackResult) {
            Logger.log("SETUP", "DeviceSetupCallbackImpl.done() " + callbackResult, LogLevel.DEBUG);
            // On success, the listener gets onBusy(false) first and then the ready sequence of
            // postReadyStatus; any nonzero code ends in notifySetupFailed.
            if (callbackResult == 0) {
                notifyReady(listener);
                postReadyStatus(listener, DeviceState.Ready);
            } else {
                notifySetupFailed(listener);
            }
        }
    }

    /**
     * Receives the SDK's connection events for the adapter's lifetime and routes them to the
     * notify methods and the follow-up checks.
     */
    public class ConnectionStatusHandler implements DeviceStatusHandlerWithAudioJackDetection {
        /**
         * Target of the notifications this handler sends, and of the outer methods that read
         * statusListener.listener. While it is null, events still update the shared fields but
         * nothing is posted.
         */
        public StatusListener listener;

        /**
         * Runs after a connect and first saves the device type. When readerConnectedFlag is set,
         * it reports success at once. Otherwise it either reads an audio-jack reader's serial
         * number and checks firmware with it, or checks firmware directly. Both checks are flagged
         * automatic, so the later notification has isBackground set to true.
         */
        public final void autoCheckFirmwareUpdate() {
            DeviceUtils.saveLastDeviceType(context, paymentDevice.getType());

            if (readerConnectedFlag) {
                notifyStatus(statusListener.listener, "0000", firmwareUpdateAction, true, null);
            } else if (isWiredHeadsetOn2(IngenicoReaderAdapter.this) && paymentDevice.getActiveCommunicationType() == CommunicationType.AudioJack) {
                Logger.log(getTag(), "getting serial number of AJ reader", LogLevel.DEBUG);
                if (isInitialized()) {
                    paymentDevice.getDeviceSerialNumber(new GetSerialNumberCallback() {
                        @Override
                        public void done(Integer callbackResult, String resultSerialNumber) {
                            // The serial number is passed on whatever the result code, and the
                            // helper checks the connection again.
                            autoCheckFirmwareUpdateForAudioJackReader(IngenicoReaderAdapter.this, resultSerialNumber);
                        }
                    });
                } else {
                    Logger.log(getTag(), "    ignoring since not connected to device", LogLevel.DEBUG);
                }
            } else {
                if (isInitialized()) {
                    Logger.log("RFU", "autoCheckFirmwareUpdateForBluetoothOrUsbReader", LogLevel.DEBUG);
                    paymentDevice.checkFirmwareUpdate(new FirmwareCheckCallback(null, true));
                } else {
                    Logger.log("RFU", "autoCheckFirmwareUpdateForBluetoothOrUsbReader: ignoring since not connected to device", LogLevel.DEBUG);
                }
            }
        }

        /**
         * Takes one of three paths. With a hardware-type prefix waiting, the reader's type is read
         * and the reader is either accepted or released. In audio-jack pairing mode, the reader is
         * reported NotReady through postReadyStatus. Otherwise the automatic firmware check runs.
         */
        @Override
        public void onConnected() {
            Logger.log(getTag(), "MSDK component onConnected()", LogLevel.DEBUG);
            Logger.log(getTag(), "  isInPairViaBluetoothMode: " + isInPairViaBluetoothMode, LogLevel.DEBUG);
            Logger.log(getTag(), "  isInPairViaAudioJackMode: " + isInPairViaAudioJackMode, LogLevel.DEBUG);
            Logger.log(getTag(), "   paymentDevice.getType(): " + paymentDevice.getType(), LogLevel.DEBUG);
            Logger.log(getTag(), "        isWiredHeadsetOn(): " + isWiredHeadsetOn2(IngenicoReaderAdapter.this), LogLevel.DEBUG);
            Logger.log(getTag(), "       activeCommTypeViaBT: " + paymentDevice.getActiveCommunicationType(), LogLevel.DEBUG);
            Logger.log(getTag(), " hardwareTypePrefixToMatch: " + hardwareTypePrefix, LogLevel.DEBUG);

            if (hardwareTypePrefix != null) {
                isSetupComplete(new DialogCallback<String, String>() {
                    @Override
                    public void onResponse(Map<String, String> info) {
                        String hardwareType = info.get("ReaderHardwareType");
                        Logger.log(getTag(), "hardwareType: " + hardwareType, LogLevel.DEBUG);
                        // Only the reader's type is upper-cased, not the prefix, so a prefix
                        // containing lowercase letters can never match. Example: type "abc12" with
                        // prefix "ABC" matches.
                        if (hardwareType != null
                                && hardwareType.toUpperCase().startsWith(hardwareTypePrefix)) {
                            // The prefix serves one connect and is cleared on both outcomes. If
                            // the version read could not be sent, no response comes and the prefix
                            // stays set.
                            hardwareTypePrefix = null;
                            autoCheckFirmwareUpdate();
                        } else {
                            hardwareTypePrefix = null;
                            // A reader of a different hardware type is released, with no done
                            // callback to notify.
                            startSetup(null);
                        }
                    }
                });
            } else if (isInPairViaAudioJackMode) {
                Logger.log(getTag(), "propagate DeviceState.NotReady", LogLevel.DEBUG);
                postReadyStatus(listener, DeviceState.NotReady);
            } else {
                autoCheckFirmwareUpdate();
            }
        }

        @Override
        public void onDetectionStarted() {
            Logger.log(getTag(), "MSDK.onDetectionStarted", LogLevel.DEBUG);
            notifyDetecting(listener);
        }

        /**
         * Releases only a reader in the Connected state. In the release callback, a plugged-in
         * headset outside audio-jack pairing gives notifyNotReady, and audio-jack pairing gives
         * notifyDisconnected. The state then returns to NeedInitialization.
         */
        @Override
        public void onDetectionStopped() {
            Logger.log(getTag(), "MSDK.onDetectionStopped", LogLevel.DEBUG);
            if (initializationState == InitializationState.Connected) {
                setInitializationState(InitializationState.Releasing);
                paymentDevice.release(new ReleaseHandler() {
                    @Override
                    public void done() {
                        // Outside audio-jack pairing with no headset plugged in, no notification
                        // is sent.
                        if (!isInPairViaAudioJackMode && isWiredHeadsetOn2(IngenicoReaderAdapter.this)) {
                            notifyNotReady(listener);
                        } else if (isInPairViaAudioJackMode) {
                            notifyDisconnected(listener);
                        }
                        setInitializationState(InitializationState.NeedInitialization);
                    }
                });
            }
        }

        /**
         * Drops any LED pairing handler even when not connected, while the release and
         * notification happen only in the Connected state. If release throws, the same cleanup
         * runs directly, so the listener still hears of the disconnect and the state resets.
         */
        @Override
        public void onDisconnected() {
            Logger.log(getTag(), "MSDK.onDisconnected", LogLevel.DEBUG);
            ledPairingHandler = null;
            // In any other state nothing is released or notified, so a disconnect that arrives
            // during Releasing is ignored.
            if (initializationState == InitializationState.Connected) {
                setInitializationState(InitializationState.Releasing);
                try {
                    paymentDevice.release(new ReleaseHandler() {
                        @Override
                        public void done() {
                            Logger.log(getTag(), "onDisconnect: MSDK component RoamReleaseReaderCallback done", LogLevel.DEBUG);
                            notifyDisconnected(listener);
                            resetState();
                            setInitializationState(InitializationState.NeedInitialization);
                        }
                    });
                } catch (Exception ex) {
                    Logger.log(getTag(), "onDisconnect: exception caught and ignored", LogLevel.DEBUG);
                    notifyDisconnected(listener);
                    resetState();
                    setInitializationState(InitializationState.NeedInitialization);
                }
            }
        }

        /**
         * Reports the error and then a disconnect, which posts two notifications and resets the
         * shared fields twice; the SDK is not released here.
         */
        @Override
        public void onError(String msg) {
            Logger.log(getTag(), "MSDK.onError", LogLevel.DEBUG);
            notifyError(listener, msg);
            notifyDisconnected(listener);
        }
    }

    /**
     * Result handler for the firmware checks started by autoCheckFirmwareUpdate and
     * autoCheckFirmwareUpdateForAudioJackReader.
     */
    public class FirmwareCheckCallback implements CheckFirmwareUpdateCallback {

        public String tag;         // optional data passed along with the firmware check result
        public boolean autoCheck;  // true when the check was started automatically after connecting

        public FirmwareCheckCallback(String tag, boolean autoCheck) {
            this.tag = tag;
            this.autoCheck = autoCheck;
        }

        @Override
        public void done(Integer callbackResult, FirmwareUpdateAction firmwareUpdateAction, FirmwareInfo firmwareInfo) {
            // Stored on the outer adapter, not just forwarded, so a later connect with
            // readerConnectedFlag set can report this action again.
            IngenicoReaderAdapter.this.firmwareUpdateAction = PosMapper.firmwareActionOf(firmwareUpdateAction);
            notifyStatus(statusListener.listener, PosMapper.errorCodeOf(callbackResult),
                    IngenicoReaderAdapter.this.firmwareUpdateAction, autoCheck, tag);
        }
    }

    /**
     * Static, so it reaches no adapter state. Its callback must be set before any pairing event
     * arrives, because every handler posts to it without a null check.
     */
    public static class PairingListener implements AudioJackPairingListenerWithDevice {
        public DialogCallback<String, String> callback;

        /**
         * Adds the reader type, communication type, name and identifier to a result map.
         * Connection-type ordinals 0, 1 and 2 become Bluetooth, AudioJack and Usb; any other
         * ordinal, or null, becomes Unknown.
         */
        public final void fillDeviceInfo(Map<String, String> result, Device device) {
            result.put("CardReaderType", PosMapper.deviceModelOf(device.getDeviceType()).toString());
            CommunicationType communicationType = device.getConnectionType();
            ReaderCommType readerCommType;
            if (communicationType != null) {
                switch (communicationType.ordinal()) {
                    case 0:
                        readerCommType = ReaderCommType.Bluetooth;
                        break;
                    case 1:
                        readerCommType = ReaderCommType.AudioJack;
                        break;
                    case 2:
                        readerCommType = ReaderCommType.Usb;
                        break;
                    default:
                        readerCommType = ReaderCommType.Unknown;
                        break;
                }
            } else {
                readerCommType = ReaderCommType.Unknown;
            }
            result.put("CardReaderCommunicationType", readerCommType.toString());
            result.put("CardReaderName", device.getName());
            result.put("CardReaderIdentifier", device.getIdentifier());
        }

        /**
         * Each pairing event posts a map whose DF39 entry tells the events apart: "5051" here,
         * "5052" for failure, "5053" for not supported and "5050" for a confirmation request.
         */
        @Override
        public void onPairSucceeded(final Device device) {
            Map<String, String> result = new HashMap<>();
            result.put("DF39", "5051");
            Logger.log("PAIRING", "MSDK.onPairSucceeded", LogLevel.DEBUG);
            fillDeviceInfo(result, device);
            DeviceUtils.post2(() -> {
                callback.onResponse(result);
            });
        }

        @Override
        public void onPairFailed() {
            Map<String, String> result = new HashMap<>();
            result.put("DF39", "5052");
            Logger.log("PAIRING", "MSDK.onPairFailed", LogLevel.DEBUG);
            DeviceUtils.post2(() -> {
                callback.onResponse(result);
            });
        }

        @Override
        public void onPairNotSupported() {
            Map<String, String> result = new HashMap<>();
            result.put("DF39", "5053");
            Logger.log("PAIRING", "MSDK.onPairNotSupported", LogLevel.DEBUG);
            DeviceUtils.post2(() -> {
                callback.onResponse(result);
            });
        }

        /**
         * Passes both passkeys on exactly as received, together with the device details from
         * fillDeviceInfo.
         */
        @Override
        public void onPairConfirmation(String readerPairing, String mobilePairing, Device device) {
            Map<String, String> result = new HashMap<>();
            result.put("DF39", "5050");
            result.put("CardReaderPairingPasskeyReader", readerPairing);
            result.put("CardReaderPairingPasskeyMobile", mobilePairing);
            fillDeviceInfo(result, device);
            Logger.log("PAIRING", "MSDK.onPairConfirmation", LogLevel.DEBUG);
            DeviceUtils.post2(() -> {
                callback.onResponse(result);
            });
        }
    }
}
