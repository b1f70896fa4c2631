/*
 * Wraps a card-reader native layer in a Java facade that checks arguments and lifecycle state
 * before forwarding each request to static NativeHelper calls. Three flags, each under its own
 * lock, track progress in order: a device type must be set, then initialize marks the device
 * initialized and hands the inner DeviceStatusDispatcher to the native layer, and connected
 * becomes true only when that dispatcher receives onConnected. Many operations call requireReady,
 * which checks all three in that order. The release methods clear the flags, and the handler-based
 * one also blocks initialize and the device-type setters until its done callback. The dispatcher
 * fans status events out to registered handlers, each posted to the main thread, while setup and
 * firmware update run as AsyncTasks whose background thread waits on a latch.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import mpos.device.internal.adapters.ConnectionStatusRunnable;
import mpos.device.internal.adapters.SetupDeviceCallbackAdapter;
import mpos.device.internal.adapters.SetupWithProgressCallbackAdapter;
import mpos.device.internal.adapters.FirmwareUpdateCallbackAdapter;

import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;
import com.alnolix.mpos.sdk.callbacks.DisplayTextCallback;
import com.alnolix.mpos.sdk.callbacks.EnableDeviceLoggingCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelWithChargingStatusCallback;
import com.alnolix.mpos.sdk.callbacks.GetCardDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetFirmwarePackageInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.ResetDeviceCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveDeviceLogCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveTipAmountCallback;
import com.alnolix.mpos.sdk.callbacks.SelectE2EKeyCallback;
import com.alnolix.mpos.sdk.callbacks.SetVasMerchantCallback;
import com.alnolix.mpos.sdk.callbacks.ShowHomeScreenCallback;
import com.alnolix.mpos.sdk.callbacks.ShowMenuOptionsCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UserActionResponseCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state lives in instance fields while every native call goes through static NativeHelper
 * methods, so the flags of one instance reflect only the calls made through that instance.
 */
public class PaymentDevice {

    /**
     * deviceTypeSet is guarded by deviceTypeLock, initialized by initLock, connected by
     * connectionLock and releasing by releaseLock; read them through the synchronized accessors.
     * Nothing in this class sets deviceTypeSet back to false.
     */
    public boolean initialized, connected, deviceTypeSet, releasing;

    /**
     * The only status listener this class passes to the native layer, at initialize; it updates
     * connected and forwards events to statusHandlers.
     */
    public final DeviceStatusDispatcher dispatcher = new DeviceStatusDispatcher();

    /**
     * Copy-on-write, so the dispatcher loops each iterate a snapshot while handlers are added or
     * removed from other threads.
     */
    public final List<DeviceStatusHandler> statusHandlers = new CopyOnWriteArrayList<>();

    /**
     * One monitor per flag. registerConnectionStatusUpdates takes initLock, through initialized(),
     * while holding connectionLock; keep that order if new code nests them.
     */
    public final Object connectionLock = new Object(), deviceTypeLock = new Object(), releaseLock = new Object(), initLock = new Object();

    public void abortGetCardDetails() {
        requireReady();
        // Goes through the same native abort as abortReadMagneticCardData.
        NativeHelper.abortReadMagneticCardData();
    }

    public void abortReadMagneticCardData() {
        requireReady();
        NativeHelper.abortReadMagneticCardData();
    }

    public List<POSEntryMode> allowedPOSEntryModes() {
        requireReady();

        // Needs type, initialize and a connection; the list comes straight from the native layer.
        return NativeHelper.allowedPOSEntryModes();
    }

    public void cancelFirmwareUpdate() {
        // No state check at all, so it can be called whatever the flags hold, for example while a
        // task started by updateFirmware is running.
        NativeHelper.cancelFirmwareUpdate();
    }

    public void checkDeviceSetup(CheckDeviceSetupCallback callback) {
        // The null check runs before requireReady, so a null callback is reported even when the
        // device is not ready; the other callback methods follow the same order.
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.checkDeviceSetup(callback);
    }

    public void checkFirmwareUpdate(CheckFirmwareUpdateCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.checkFirmwareUpdate(callback);
    }

    public void configureApplicationSelection(ApplicationSelectionOption appSelectionOption, ConfigureApplicationSelectionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // No state check and no null check on appSelectionOption; it is forwarded as given.
        NativeHelper.configureApplicationSelection(appSelectionOption, callback);
    }

    public void configureBeep(final boolean isEnable,boolean defaultBeep, ConfigureBeepCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.configureBeep(isEnable,defaultBeep, callback);
    }

    public void configureIdleShutdownTimeout(int timeout, ConfigureIdleShutdownTimeoutCallback callback) {
        InputParameterValidation.requiresNonNull(timeout, "timeout cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireReady();
        // timeout is forwarded unchanged; no range is enforced here.
        NativeHelper.configureIdleShutdownTimeout(timeout, callback);
    }

    public void confirmPairing(boolean accept) {
        requireReady();
        NativeHelper.confirmPairing(accept);
    }

    public boolean connected() {
        synchronized (connectionLock) {
            // Read under connectionLock so it sees the value last written by the dispatcher or by
            // release.
            return connected;
        }
    }

    public void displayText(int alignment, int font, String text, DisplayTextCallback callback) {
        InputParameterValidation.requiresNonNull(text, "text cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // Skips requireReady; alignment and font are forwarded without range checks.
        NativeHelper.displayText(alignment, font, text, callback);
    }

    public void enableDeviceLogging(boolean isEnable, EnableDeviceLoggingCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.enableDeviceLogging(isEnable, callback);
    }

    /**
     * returns the current communication type already configured in the SDK
     * @return {@link CommunicationType}
     */

    public CommunicationType getActiveCommunicationType() {
        // Throws IllegalStateException unless a type is set, initialize was called and the
        // dispatcher has seen onConnected.
        requireReady();
        CommunicationType value = NativeHelper.getActiveCommunicationType();
        return value;
    }

    public void getBatteryLevel(GetBatteryLevelCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.getBatteryLevel(callback);
    }

    public void getBatteryLevelWithChargingStatus(GetBatteryLevelWithChargingStatusCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.getBatteryLevelWithChargingStatus(callback);
    }

    public void getCardDetails(GetCardDetailsCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.getCardDetails(callback);
    }

    public void getDeviceSerialNumber(GetSerialNumberCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.getSerialNumber(callback);
    }

    public void getFirmwarePackageInfo(GetFirmwarePackageInfoCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // No state check, unlike checkFirmwareUpdate.
        NativeHelper.getFirmwarePackageInfo(callback);
    }

    public DeviceType getType() {
        // Needs only a device type, not initialize or a connection.
        requireDeviceType();

        return NativeHelper.getType();
    }

    public void initialize(Context context) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");

        // Both checks run before any state changes, so a missing device type or a pending
        // handler-based release leaves initialized untouched.
        requireDeviceType();
        requireNotReleasing();

        synchronized (initLock) {
            // From here on registerConnectionStatusUpdates reports the current connection state at
            // once; connected itself stays false until the dispatcher receives onConnected.
            initialized = true;
        }

        // If this call throws, initialized has already been set to true.
        NativeHelper.initializeDeviceManager(context, dispatcher);
    }

    /**
     * Same checks and flag update as initialize(Context); only the native entry point differs,
     * which also receives the pairing callback.
     */
    public void initialize(Context context, LedPairingCallback callback) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireDeviceType();
        requireNotReleasing();

        synchronized (initLock) {
            initialized = true;
        }

        NativeHelper.initializeDeviceManagerWithLedPairing(context, dispatcher, callback);
    }

    public boolean initialized() {
        synchronized (initLock) {
            return initialized;
        }
    }

    public void readMagneticCardData(ReadMagneticCardDataCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.readMagneticCardData(callback);
    }

    public void readMagneticCardDataWithAmountDisplay(Amount transactionAmount, ReadMagneticCardDataCallback callback) {
        // This null check passes no message, unlike the others.
        InputParameterValidation.requiresNonNull(transactionAmount);
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.readMagneticCardDataWithAmountDisplay(transactionAmount, callback);
    }

    public void registerConnectionStatusUpdates(DeviceStatusHandler statusHandler) {
        InputParameterValidation.requiresNonNull(statusHandler, "status handler cannot be null");

        synchronized (connectionLock) {
            // A handler already in the list is ignored, so it never gets a second immediate report
            // or duplicate events.
            if (!statusHandlers.contains(statusHandler)) {
                // Before initialize the new handler gets no immediate call; afterwards it gets
                // onConnected or onDisconnected synchronously on the calling thread, unlike
                // dispatcher events, which are posted to the main thread.
                if (initialized()) {
                    if (connected) {
                        statusHandler.onConnected();
                    } else {
                        statusHandler.onDisconnected();
                    }
                }
                // Adding under the same connectionLock the dispatcher holds while notifying means
                // no transition can fall between the immediate report and the add; every later one
                // reaches this handler.
                statusHandlers.add(statusHandler);
            }
        }
    }

    public void release() {
        // Throws if no device type is set or initialize was not called.
        requireInitialized();

        synchronized (connectionLock) {
            // connected is cleared first and initialized next, both before the native release;
            // releasing is not touched, so initialize may follow at once.
            connected = false;
        }
        synchronized (initLock) {
            initialized = false;
        }
        NativeHelper.releaseDevice();
    }

    public void release(final ReleaseHandler releaseHandler) {
        InputParameterValidation.requiresNonNull(releaseHandler, "release handler cannot be null");

        requireInitialized();

        // Cleared at once, so requireReady fails for the whole release.
        synchronized (connectionLock) {
            connected = false;
        }

        synchronized (releaseLock) {
            // While true, requireNotReleasing makes initialize and the device-type setters throw.
            releasing = true;
        }

        // initialized is cleared only in done, so methods that check just requireInitialized, such
        // as waitForCardRemoval, still pass until then.
        NativeHelper.releaseDeviceWithHandler(new ReleaseHandler() {
            @Override
            public void done() {
                synchronized (initLock) {
                    initialized = false;
                }
                synchronized (releaseLock) {
                    releasing = false;
                }
                // Called last, after both flags are cleared, so the caller may call initialize
                // from inside done.
                releaseHandler.done();
            }
        });
    }

    public void requestPairing(AudioJackPairingListener listener) {
        InputParameterValidation.requiresNonNull(listener, "pairing listener cannot be null");

        requireReady();
        // The plain listener variant; the WithDevice overload below uses a separate native entry
        // point.
        NativeHelper.requestPairing(listener);
    }

    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        InputParameterValidation.requiresNonNull(listener, "pairing listener cannot be null");

        requireReady();
        NativeHelper.requestPairingWithDevice(listener);
    }

    public void resetDevice(ResetDeviceCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // No state check; only the callback is validated.
        NativeHelper.resetDevice(callback);
    }

    public void retrieveDeviceLog(RetrieveDeviceLogCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();
        NativeHelper.retrieveDeviceLog(callback);
    }

    public void retrieveTipAmount(RetrieveTipAmountCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // No state check; only the callback is validated.
        NativeHelper.retrieveTipAmount(callback);
    }

    /**
     * Search for readers, including the device type in the results
     */

    public void search(Context context, SearchListener searchListener) {
        search(context, true, searchListener);
    }

    /**
     * Search for readers for the given duration
     */

    public void search(Context context, boolean includeDeviceType, long duration, SearchListener searchListener) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");

        // Searching needs only a device type, not initialize or a connection; duration is
        // forwarded without checks.
        requireDeviceType();
        NativeHelper.searchDevicesWithDuration(context, includeDeviceType, duration, searchListener);
    }

    /**
     * Search for readers, filtered by the given {@link CommunicationType}s
     */

    public void search(Context context, boolean includeDeviceType, long duration, List<CommunicationType> filterByCommunicationTypes, SearchListener searchListener) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");
        InputParameterValidation.requiresNonNull(filterByCommunicationTypes, "communication types cannot be null");
        // An empty list is rejected, not taken as no filter.
        InputParameterValidation.requiresNonEmpty(filterByCommunicationTypes, "communication types cannot be empty");

        requireDeviceType();
        NativeHelper.searchDevicesFilteredByCommunicationType(context, includeDeviceType, duration, filterByCommunicationTypes, searchListener);
    }

    public void search(Context context, boolean includeDeviceType, SearchListener searchListener) {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");

        requireDeviceType();
        // Needs only a device type.
        NativeHelper.searchDevices(context, includeDeviceType, searchListener);
    }

    public void select(Device device) {
        InputParameterValidation.requiresNonNull(device, "device cannot be null");

        requireDeviceType();
        // Returns without waiting for a connection; connected changes only when the dispatcher
        // receives onConnected, so requireReady keeps failing until then.
        NativeHelper.connectDevice(device);
    }

    public void selectE2EKey(Integer keyLocationIndex, SelectE2EKeyCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        // The boxed index is null-checked but not range-checked.
        InputParameterValidation.requiresNonNull(keyLocationIndex, "keyLocationIndex cannot be null");

        requireReady();
        NativeHelper.selectE2EKey(keyLocationIndex, callback);
    }

    public void setAudioJackDeviceTypes(List<DeviceType> deviceTypes) {
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        InputParameterValidation.requiresNonEmpty(deviceTypes, "deviceTypes cannot be empty");

        requireNotReleasing();

        // The supported list here holds four types: G4x, RP450c, RP750x and RP350x.
        InputParameterValidation. requiresSupportedDeviceTypes(deviceTypes, Arrays.asList(DeviceType.G4x, DeviceType.RP450c, DeviceType.RP750x, DeviceType.RP350x),
                "deviceTypes should contain only card readers that can communicate via audiojack.");

        synchronized (deviceTypeLock) {
            // Set before the native call, so if that call throws, deviceTypeSet still stays true.
            deviceTypeSet = true;
        }

        NativeHelper.setAJDeviceTypes(deviceTypes);
    }

    public void setDeviceType(DeviceType deviceType) {
        InputParameterValidation.requiresNonNull(deviceType, "deviceType cannot be null");

        // Any non-null type is accepted; unlike the list setters, there is no supported-type
        // check.
        requireNotReleasing();

        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }

        NativeHelper.setDeviceType(deviceType);
    }

    public void setDeviceTypes(List<DeviceType> deviceTypes) {
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        // This emptiness check passes no message.
        InputParameterValidation.requiresNonEmpty(deviceTypes);

        requireNotReleasing();

        // Explicit rejection: [G4x, MOBY3000] throws IllegalArgumentException before the flag is
        // set, while [G4x, RP350x] passes on to the native call.
        if (deviceTypes.contains(DeviceType.MOBY3000) ||
                deviceTypes.contains(DeviceType.RP45BT) ||
                deviceTypes.contains(DeviceType.MOBY8500)) {
            throw new IllegalArgumentException("deviceTypes should contain only card readers that can communicate via audio jack");
        }
        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }

        NativeHelper.setDeviceTypes(deviceTypes);
    }

    public void setUSBDeviceTypes(List<DeviceType> deviceTypes) {
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        InputParameterValidation.requiresNonEmpty(deviceTypes, "deviceTypes cannot be empty");

        requireNotReleasing();

        // The USB list holds seven types and includes RP45BT, MOBY3000 and MOBY8500, which
        // setDeviceTypes rejects.
        InputParameterValidation.requiresSupportedDeviceTypes(deviceTypes, Arrays.asList(
                DeviceType.RP450c,
                DeviceType.RP45BT,
                DeviceType.RP45USB,
                DeviceType.RP750x,
                DeviceType.MOBY3000,
                DeviceType.MOBY8500,
                DeviceType.MOBY5500),
                "deviceTypes should contain only card readers that can communicate via usb.");


        synchronized (deviceTypeLock) {
            deviceTypeSet = true;
        }

        NativeHelper.setUSBDeviceTypes(deviceTypes);
    }

    public void setVasMerchant(String merchantID, String merchantURL, SetVasMerchantCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        InputParameterValidation.requiresNonNull(merchantID, "merchantID cannot be null");
        InputParameterValidation.requiresNonNull(merchantURL, "merchantURL cannot be null");

        // Both strings are only null-checked; empty values pass.
        requireReady();
        NativeHelper.setVasMerchant(merchantID, merchantURL, callback);
    }

    public void setup(DeviceSetupCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();

        // The task blocks a pool thread on its latch, so it runs on THREAD_POOL_EXECUTOR rather
        // than the default serial executor, where it would hold up other AsyncTasks; done arrives
        // on the main thread via onPostExecute.
        new SetupTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setup(DeviceSetupWithProgressCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();

        // Same as setup(DeviceSetupCallback), with setupProgress calls on the main thread before
        // done.
        new SetupWithProgressTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showHomeScreen(ShowHomeScreenCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // No state check.
        NativeHelper.showHomeScreen(callback);
    }

    public void showMenuOptions(String title, List<String> menuOptionList, ShowMenuOptionsCallback callback) {
        InputParameterValidation.requiresNonNull(title, "menu title cannot be null");
        InputParameterValidation.requiresNonNull(menuOptionList, "menu options cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // The list entries are not checked, and an empty list passes.
        NativeHelper.showMenuOptions(title, menuOptionList, callback);
    }
    /**
     * stop the search operation
     */

    public void stopSearch() {
        // Needs only a device type.
        requireDeviceType();

        NativeHelper.stopSearch();
    }

    /**
     * Power up the card reader via the audio jack.
     */

    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        // Needs neither a device type nor initialize; only the arguments are checked.
        NativeHelper.turnOnDeviceViaAudioJack(context, callback);
    }

    public void unregisterConnectionStatusUpdates(DeviceStatusHandler statusHandler) {
        InputParameterValidation.requiresNonNull(statusHandler, "status handler cannot be null");

        // A handler that was never registered is ignored.
        if (statusHandlers.contains(statusHandler))
            statusHandlers.remove(statusHandler);
    }

    public void updateFirmware(UpdateFirmwareCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        requireReady();

        // The task blocks a pool thread on its latch; cancelFirmwareUpdate can be called
        // meanwhile, as it has no state check.
        new FirmwareUpdateTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void waitForCardRemoval(Integer cardRemovalTimeout, WaitForCardRemovalCallback callback) {
        InputParameterValidation.requiresNonNull(cardRemovalTimeout, "cardRemovalTimeout cannot be null");
        InputParameterValidation.requiresNonNull(callback, "card removal callback cannot be null");
        // 65 passes and 66 is rejected; no lower bound is checked here.
        InputParameterValidation.requiresLessThanOrEqualTo(cardRemovalTimeout, 65, "cardRemovalTimeout cannot exceed 65 seconds");

        // Requires initialize but not a connection, unlike most card operations.
        requireInitialized();

        NativeHelper.waitForCardRemoval(cardRemovalTimeout, callback);
    }

    /**
     * Checks run in order and the first failure picks the message: with a type set and initialize
     * called but no onConnected yet, this throws "Device is not connected".
     */
    public final void requireReady() {
        requireDeviceType();
        requireInitialized();

        if (!connected())
            throw new IllegalStateException("Device is not connected, see setDeviceType/setDeviceTypes and initialize");
    }

    public final void requireDeviceType() {
        // The first check in both requireReady and requireInitialized.
        if (!isDeviceTypeSet())
            throw new IllegalStateException("DeviceType not set, see setDeviceType or setDeviceTypes");
    }

    public final boolean isDeviceTypeSet() {
        synchronized (deviceTypeLock) {
            // Read under deviceTypeLock to see writes made on other threads.
            return deviceTypeSet;
        }
    }

    public final void dispatchSetup(final DeviceStatusAndEMVConfigurationHandler handler,  final UserActionResponseCallback callback) {
        // Each dispatch helper builds a Handler on the main looper and posts; post returns at
        // once, so the handler method runs later on the main thread, in posting order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.performSetup(callback);
            }
        });
    }

    public final void dispatchFirmwareUpdate(final DeviceStatusAndEMVConfigurationHandler handler, final FirmwareUpdateAction action, final UserActionResponseCallback callback) {
        // Runs performFirmwareUpdate on the main thread, passing the action and callback
        // unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.performFirmwareUpdate(action, callback);
            }
        });
    }

    public final void dispatchConfigured(final DeviceStatusAndEMVConfigurationHandler handler, final Integer status, final Capabilities capabilities) {
        // status and capabilities are passed through unchanged, null included.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConfigured(status, capabilities);
            }
        });
    }

    public final void dispatchProgress(final DeviceStatusAndEMVConfigurationHandler handler, final Integer initCode, final String progress) {
        // initCode and progress are passed through unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(initCode, progress);
            }
        });
    }

    public final void dispatchDetectionStarted(final DeviceStatusHandlerWithAudioJackDetection handler) {
        // Only called for handlers that support audio-jack detection.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onDetectionStarted();
            }
        });
    }

    public final void dispatchDetectionStopped(final DeviceStatusHandlerWithAudioJackDetection handler) {
        // Mirrors dispatchDetectionStarted for the stop event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onDetectionStopped();
            }
        });
    }

    public final void notifyConnectionStatus(final List<DeviceStatusHandler> statusHandlers, final boolean connected, final String errorMessage) {
        // Uses the list and flag passed in, which shadow the fields. One ConnectionStatusRunnable
        // per handler is queued in list order; since posting only enqueues, the handlers run on
        // the main thread after the caller has left connectionLock.
        for (DeviceStatusHandler handler : statusHandlers) {
            new Handler(Looper.getMainLooper()).post(new ConnectionStatusRunnable(errorMessage, handler, connected));
        }
    }

    public final void requireInitialized() {
        // Checks the type first, so calling this with no type set gives the DeviceType message
        // even if initialize was never called.
        requireDeviceType();

        if (!initialized())
            throw new IllegalStateException("Device is not yet initialized, see initialize");
    }

    public final boolean isReleasing() {
        synchronized (releaseLock) {
            // Read under releaseLock; true only between release(ReleaseHandler) and its done
            // callback.
            return releasing;
        }
    }

    public final void requireNotReleasing() {
        // Guards initialize and the device-type setters.
        if (isReleasing())
            throw new IllegalStateException("Device resources are being released. Wait for the ReleaseHandler callback's done method to be invoked before initializing again.");
    }

    // Runs the device setup off the main thread and waits until the native callback releases the latch.
    public class SetupTask extends AsyncTask<Void, Void, Integer> {
        public final DeviceSetupCallback callback;
        /**
         * A count of one, so a single countDown releases doInBackground; no code in this class
         * counts it down, and the adapter is given this task.
         */
        public final CountDownLatch latch = new CountDownLatch(1);

        /**
         * Returned as it stands when the wait ends, so it stays 4999 unless written before the
         * latch is released.
         */
        public Integer result = 4999;

        public SetupTask(DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        public Integer doInBackground(Void... params) {
            // The adapter receives this task; the native call is followed by the latch wait.
            NativeHelper.setupDevice(new SetupDeviceCallbackAdapter(this));
            try {
                // No timeout: if the latch is never counted down, the task never finishes and done
                // is never called.
                latch.await();
            } catch (InterruptedException exception) {
                // An interrupt ends the wait early; the stack trace is printed and whatever result
                // holds, possibly 4999, is returned.
                exception.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the main thread with the value doInBackground returned.
            callback.done(result);
        }
    }

    public class SetupWithProgressTask extends AsyncTask<Void, Integer, Integer> {
        public final DeviceSetupWithProgressCallback callback;
        public final CountDownLatch latch = new CountDownLatch(1);

        /**
         * Same starting value and interrupt handling as SetupTask.
         */
        public Integer result = 4999;

        public SetupWithProgressTask(DeviceSetupWithProgressCallback callback) {
            this.callback = callback;
        }

        // Lets the callback adapter publish progress from outside this class.
        public static void forwardProgress(SetupWithProgressTask task, Integer... values) {
            // Values published here reach onProgressUpdate on the main thread, which reads the
            // first two.
            task.publishProgress(values);
        }

        @Override
        public Integer doInBackground(Void... params) {
            NativeHelper.setupDeviceWithProgress(new SetupWithProgressCallbackAdapter(this));
            try {
                // No timeout, as in SetupTask.
                latch.await();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            return result;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Needs at least two values; with only one, values[1] throws
            // ArrayIndexOutOfBoundsException on the main thread.
            callback.setupProgress(values[0], values[1]);
        }

        @Override
        public void onPostExecute(Integer result) {
            callback.done(result);
        }
    }

    public class FirmwareUpdateTask extends AsyncTask<Void, Long, Integer> {
        public final UpdateFirmwareCallback callback;
        public final CountDownLatch latch = new CountDownLatch(1);

        public Integer result = 4999;
        /**
         * Markers for values[0]: a first value equal to downloadTag goes to downloadProgress, and
         * any other first value, updateTag included, goes to updateProgress.
         */
        public final Long downloadTag = -1L, updateTag = -2L;

        public FirmwareUpdateTask(UpdateFirmwareCallback callback) {
            this.callback = callback;
        }

        // Let the callback adapter publish progress from outside this class.
        public static void forwardProgress(FirmwareUpdateTask task, Long... values) {
            task.publishProgress(values);
        }

        /**
         * Does exactly what forwardProgress does; the first value still decides the routing.
         */
        public static void forwardProgressUpdate(FirmwareUpdateTask task, Long... values) {
            task.publishProgress(values);
        }

        @Override
        public Integer doInBackground(Void... params) {
            // The adapter receives this task, and the latch below holds the thread after the call.
            NativeHelper.doFirmwareUpdate(new FirmwareUpdateCallbackAdapter(this));
            try {
                // No timeout: done waits until the latch is counted down.
                latch.await();
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            return result;
        }

        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // equals compares values, so a separately boxed -1 still matches. For (-1, 512, 2048)
            // the result is downloadProgress(512, 2048); at least three values are needed.
            if (downloadTag.equals(values[0])) {
                callback.downloadProgress(values[1], values[2]);
            } else {
                // For (-2, 3, 10) the result is updateProgress(3, 10); intValue keeps only the low
                // 32 bits, so counts above Integer.MAX_VALUE wrap.
                callback.updateProgress(values[1].intValue(), values[2].intValue());
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the main thread.
            callback.done(result);
        }
    }

    /**
     * Connection events update connected under connectionLock and then notify every handler, while
     * configuration, progress, setup, firmware-update and detection events only reach handlers of
     * the matching subinterface.
     */
    public class DeviceStatusDispatcher implements DeviceStatusAndEMVConfigurationHandler {

        @Override
        public void onConfigured(final Integer status, final Capabilities capabilities) {
            for (final DeviceStatusHandler handler : statusHandlers) {
                // Plain DeviceStatusHandlers are skipped; only EMV-configuration handlers receive
                // this.
                if (handler instanceof DeviceStatusAndEMVConfigurationHandler) {
                    dispatchConfigured((DeviceStatusAndEMVConfigurationHandler) handler, status, capabilities);
                }
            }
        }

        @Override
        public void onConnected() {
            synchronized (connectionLock) {
                // The flag write and the notification share one lock hold, so a concurrent
                // registerConnectionStatusUpdates sees either the old state and then this event,
                // or the new state only.
                connected = true;
                notifyConnectionStatus(statusHandlers, true, null);
            }
        }

        @Override
        public void onDetectionStarted() {
            for (final DeviceStatusHandler handler : statusHandlers) {
                // Only handlers with audio-jack detection get this event.
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    dispatchDetectionStarted((DeviceStatusHandlerWithAudioJackDetection) handler);
                }
            }
        }

        @Override
        public void onDetectionStopped() {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    // Same filter as onDetectionStarted.
                    dispatchDetectionStopped((DeviceStatusHandlerWithAudioJackDetection) handler);
                }
            }
        }

        @Override
        public void onProgress(final Integer initCode, final String progress) {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusAndEMVConfigurationHandler) {
                    // Same filter as onConfigured; other handlers get no progress.
                    dispatchProgress((DeviceStatusAndEMVConfigurationHandler) handler, initCode, progress);
                }
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (connectionLock) {
                // Handlers get the same disconnect as from onError, but without a message.
                connected = false;
                notifyConnectionStatus(statusHandlers, false, null);
            }
        }

        @Override
        public void onError(String errorMessage) {
            synchronized (connectionLock) {
                // An error counts as a disconnect: connected is cleared and every handler gets the
                // message through the disconnect runnable.
                connected = false;
                notifyConnectionStatus(statusHandlers, false, errorMessage);
            }
        }

        @Override
        public void performFirmwareUpdate(final FirmwareUpdateAction firmwareUpdateAction, final UserActionResponseCallback callback) {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusAndEMVConfigurationHandler) {
                    // The same callback object goes to every matching handler, so with two such
                    // handlers registered both receive it.
                    dispatchFirmwareUpdate((DeviceStatusAndEMVConfigurationHandler) handler, firmwareUpdateAction, callback);
                }
            }
        }

        @Override
        public void performSetup(final UserActionResponseCallback callback) {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof DeviceStatusAndEMVConfigurationHandler) {
                    // Same fan-out as performFirmwareUpdate: one shared callback for all
                    // EMV-configuration handlers.
                    dispatchSetup((DeviceStatusAndEMVConfigurationHandler) handler, callback);
                }
            }
        }
    }
}
