/*
 * Controls a card reader through a DeviceManager2 that most methods cast to IngenicoReaderAdapter,
 * reading and writing that adapter's status, pairing and firmware fields directly. initReader or
 * setDeviceType hooks ReaderListenerBroadcaster into the adapter. The broadcaster then sends every
 * StatusListener event to the listeners list, using firmwareUpdateOverride in place of the
 * reported firmware action when it is set. The enter and exit pairing methods flip adapter flags
 * that the matching getters read back. waitingForCardRemoval tracks a card-removal wait:
 * startCardRemovalWait sets it, and the callbacks it hands to the manager or resumeCardRemovalWait
 * clear it.
 */
package app.payment;

import android.content.Context;

import app.money.imaging.Logger;
import payment.callback.DialogCallback;
import payment.callback.DoneCallback;
import payment.callback.StatusListener;
import payment.device.DeviceManager2;
import app.payment2.IngenicoReaderAdapter;
import app.roam.model.DeviceInfo;
import app.roam.types.EntryMode;
import app.roam.types.PairingMethod;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.roam.types.ServerRequest;
import app.roam.types.UserPromptResponse;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DeviceConfig extends EventRouter {
    /**
     * Most methods cast this to IngenicoReaderAdapter, so any other DeviceManager2 makes those
     * calls throw ClassCastException.
     */
    public final DeviceManager2 deviceManager;
    public final StatusListener broadcaster = new ReaderListenerBroadcaster();
    /**
     * addListener keeps null and duplicate entries out. The broadcaster loops over a copy, so a
     * listener may add or remove listeners during a callback.
     */
    public final List<StatusListener> listeners = new ArrayList<>();
    /**
     * True from startCardRemovalWait until a response or resumeCardRemovalWait clears it; while it
     * is true, a second start sends no further request.
     */
    public boolean waitingForCardRemoval;
    /**
     * Cleared by exitPairViaAudioJackMode and by shutDown.
     */
    public boolean audioJackMode;
    /**
     * When non-null, this replaces the adapter's firmware action both in getFirmwareUpdateStatus
     * and in onTransactionResult events; shutDown resets it to null.
     */
    public ReceiptOption firmwareUpdateOverride;
    /**
     * Set by setFirmwareUpdateListener and read by getReaderAddress. It is cleared only once
     * releaseReader's setup reports done.
     */
    public DeviceInfo pendingPairingListener;
    public boolean pairingInProgress;

    public DeviceConfig(PaymentCore paymentCore, DeviceManager2 deviceManager) {
        super(paymentCore);
        this.deviceManager = deviceManager;
    }

    /** The connected reader's serial number, which the reader lists store as the reader's model. */
    public String getReaderVersion() {
        return ((IngenicoReaderAdapter) this.deviceManager).serialNumber;
    }

    /**
     * Reads the adapter value first so the log can show both values. With an override set, the
     * override is returned and the adapter value is only logged.
     */
    public ReceiptOption getFirmwareUpdateStatus() {
        final ReceiptOption status = ((IngenicoReaderAdapter) deviceManager).firmwareUpdateAction;
        if (firmwareUpdateOverride == null) {
            Logger.log("a", "getFirmwareUpdateStatus: " + status, Logger.LogLevel.DEBUG);
            return status;
        } else {
            Logger.log("a", "getFirmwareUpdateStatus: " + firmwareUpdateOverride + ", overrides actual value: " + status, Logger.LogLevel.DEBUG);
            return firmwareUpdateOverride;
        }
    }

    /**
     * Hooks the broadcaster into the adapter before loading capabilities, so status events raised
     * during loading already reach the listeners list.
     */
    public void initReader(Context context, List<ReaderModel> addOnOptions, ReaderCommType communicationType) {
        Logger.log("a", "initReader for: " + addOnOptions, Logger.LogLevel.DEBUG);
        ((IngenicoReaderAdapter) deviceManager).statusListener.listener = broadcaster;
        deviceManager.loadCapabilities(context, addOnOptions, communicationType);
    }

    public boolean isReady() {
        return ((IngenicoReaderAdapter) deviceManager).readerStatus == DeviceManager2.DeviceState.Ready;
    }

    public boolean isAudioJackPairingEnabled() {
        return ((IngenicoReaderAdapter) deviceManager).isInPairViaAudioJackMode;
    }

    public boolean isBluetoothLedPairingEnabled() {
        return ((IngenicoReaderAdapter) deviceManager).ledPairingPending;
    }

    public boolean isBluetoothPairingEnabled() {
        return ((IngenicoReaderAdapter) deviceManager).isInPairViaBluetoothMode;
    }

    public boolean isPairingActive() {
        return ((IngenicoReaderAdapter) deviceManager).unusedStateFlag;
    }

    /**
     * Any exception from getType leaves the type at UNKNOWN, so the method returns false instead
     * of throwing.
     */
    public boolean isRp750xOrMoby8500() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        DeviceType type = DeviceType.UNKNOWN;
        try {
            type = adapter.paymentDevice.getType();
        } catch (Exception e) {
        }
        return type == DeviceType.RP750x || type == DeviceType.MOBY8500;
    }

    /**
     * Registers the listener, then replays the adapter's current state to it once, so a late
     * subscriber learns the state without waiting for the next event.
     */
    public void notifyState(StatusListener listener) {
        addListener(listener);
        // switch on the ordinal of the current device state
        switch (((IngenicoReaderAdapter) deviceManager).readerStatus.ordinal()) {
            // The cases follow DeviceState's declaration order: ordinal 0 calls onConnected and
            // ordinal 5 calls onSetup. Reordering that enum changes which callback fires, and an
            // ordinal above 5 calls nothing.
            case 0:
                listener.onConnected(true);
                break;
            case 1:
                listener.onDeviceReady(true);
                break;
            case 2:
                listener.onDisconnected(true);
                break;
            case 3:
                listener.onSigned(true);
                break;
            case 4:
                listener.onReady(true);
                break;
            case 5:
                listener.onSetup(true);
                break;
        }
    }

    /**
     * Clears the card-removal flag at once, but clears pendingPairingListener only when the
     * manager reports setup done; callback may be null.
     */
    public void releaseReader(final DoneCallback callback) {
        Logger.log("a", "releaseReader", Logger.LogLevel.DEBUG);
        waitingForCardRemoval = false;
        // The caller's callback runs only after the manager calls done, so it already sees
        // pendingPairingListener cleared.
        deviceManager.startSetup(new DoneCallback() {
            @Override
            public void done() {
                pendingPairingListener = null;
                if (callback != null) {
                    callback.done();
                }
            }
        });
    }

    /**
     * Like initReader, it reattaches the broadcaster before the manager call, so status events
     * from showMessage reach the listeners.
     */
    public void setDeviceType(final Context context, ReaderModel addOnOption, String mobyBatteryLevel) {
        Logger.log("a", "setDeviceType: " + addOnOption + " prefix: " + (String) null, Logger.LogLevel.DEBUG);
        ((IngenicoReaderAdapter) deviceManager).statusListener.listener = broadcaster;
        deviceManager.showMessage(context, addOnOption, null);
    }

    public void skipSetupReader() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("SETUP", "skipSetupReader, propagate DeviceState.Ready", Logger.LogLevel.DEBUG);
        // Reports Ready through whichever listener the adapter currently holds, which is the
        // broadcaster once initReader or setDeviceType has run.
        adapter.postReadyStatus(adapter.statusListener.listener, DeviceManager2.DeviceState.Ready);
    }

    /**
     * Clears the local pairing and firmware state, releases the reader with no callback, then
     * resets the adapter. pendingPairingListener is cleared later, when the release's setup
     * completes.
     */
    @Override
    public void shutDown() {
        audioJackMode = false;
        firmwareUpdateOverride = null;
        pairingInProgress = false;
        releaseReader(null);
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        adapter.resetState();
        adapter.isInPairViaBluetoothMode = false;
        super.shutDown();
    }

    /**
     * Remembers the device info for getReaderAddress and hands the same object to the adapter's
     * activateReader.
     */
    public void setFirmwareUpdateListener(DeviceInfo listener) {
        pendingPairingListener = listener;
        ((IngenicoReaderAdapter) deviceManager).activateReader(listener);
    }

    /** The address of the reader being paired, once one is. */
    public String getReaderAddress() {
        return pendingPairingListener == null ? null : pendingPairingListener.address;
    }

    /**
     * Installs the audio-jack callback on the adapter before confirmPairing, so the reply reaches
     * this router as ConfirmAudioJackPairing. When the adapter is not initialized, it only logs.
     */
    public void requestAudioJackPairing(boolean confirm) {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        final AudioJackPairingCallback callback = new AudioJackPairingCallback(this, ServerRequest.ConfirmAudioJackPairing);
        Logger.log("PAIRING", "requestAudioJackPairing", Logger.LogLevel.DEBUG);
        if (adapter.isInitialized()) {
            adapter.pairingListener.callback = callback;
            adapter.paymentDevice.confirmPairing(confirm);
        } else {
            Logger.log("PAIRING", "    ignored since not connected to device", Logger.LogLevel.DEBUG);
        }
    }

    /**
     * When passed is true, ResponseCallback ignores the reply; otherwise LedPairingCallback2
     * routes it to this router as ConfirmLedPairing.
     */
    public void requestLedPairing(UserPromptResponse promptResponse, boolean passed) {
        ((IngenicoReaderAdapter) deviceManager).confirmLedPairing(passed ? new ResponseCallback() :
                new LedPairingCallback2(this, ServerRequest.ConfirmLedPairing), promptResponse);
    }

    /**
     * Sets the flag that isAudioJackPairingEnabled reads and clears the adapter's unusedFlag.
     */
    public void enterPairViaAudioJackMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "enterPairViaAudioJackMode", Logger.LogLevel.DEBUG);
        adapter.isInPairViaAudioJackMode = true;
        adapter.unusedFlag = false;
    }

    public void enterPairViaBluetoothLedMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "enterPairViaBluetoothLedMode", Logger.LogLevel.DEBUG);
        adapter.ledPairingPending = true;
    }

    public void enterPairViaBluetoothMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "enterPairViaBluetoothMode", Logger.LogLevel.DEBUG);
        adapter.isInPairViaBluetoothMode = true;
    }

    /**
     * Also clears this object's audioJackMode, which enterPairViaAudioJackMode leaves untouched.
     */
    public void exitPairViaAudioJackMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "exitPairViaAudioJackMode", Logger.LogLevel.DEBUG);
        adapter.isInPairViaAudioJackMode = false;
        adapter.unusedFlag = false;
        audioJackMode = false;
    }

    public void exitPairViaBluetoothLedMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "exitPairViaBluetoothLedMode", Logger.LogLevel.DEBUG);
        adapter.ledPairingPending = false;
    }

    public void exitPairViaBluetoothMode() {
        final IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) deviceManager;
        Logger.log("PAIRING", "exitPairViaBluetoothMode", Logger.LogLevel.DEBUG);
        adapter.isInPairViaBluetoothMode = false;
    }

    public ReaderCommType getReaderConfig() {
        return ((IngenicoReaderAdapter) deviceManager).communicationType;
    }

    /**
     * start wait for card removal
     */
    public void startCardRemovalWait() {
        // Only a call made while no wait is pending sends a request. PairingResponse clears the
        // flag when its response arrives, which allows the next start.
        if (!waitingForCardRemoval) {
            waitingForCardRemoval = true;
            deviceManager.removeCallback(new PairingResponse(this, ServerRequest.WaitForCardRemoval));
        }
    }

    /**
     * process card removal
     */
    public void resumeCardRemovalWait() {
        // With a wait pending, it clears the flag and passes CardRemovalResponse, which repeats
        // the register and unregister step of waitForCardRemoval. With nothing pending, that step
        // runs directly.
        if (waitingForCardRemoval) {
            waitingForCardRemoval = false;
            deviceManager.removeCallback(new CardRemovalResponse());
        } else {
            waitForCardRemoval();
        }
    }

    public boolean isConnected() {
        return deviceManager.isInitialized();
    }

    public ReaderModel getDeviceType() {
        return deviceManager.getDeviceInfo();
    }

    public List<EntryMode> getSupportedDevices() {
        return deviceManager.getDeviceProperties();
    }

    public Map<DeviceManager2.DeviceInfoKey, Object> getReaderProperties() {
        return deviceManager.getInfoMap();
    }

    public void addListener(StatusListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(StatusListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    // Convert from concrete reader description (by its ordinal) to pairing method:
    public static PairingMethod mapPairingMethod(ReaderModel addOnOption) {

        // Depends on ReaderModel's declaration order: ordinals 4, 6 and 9 give PassKey, 5 and 7
        // give JustWorks, and 8 gives LedSequence. A null model or any other ordinal, for example
        // 0, stays Unknown.
        PairingMethod method = PairingMethod.Unknown;
        if (addOnOption != null) {

            switch (addOnOption.ordinal()) {
                case 4:
                case 6:
                case 9:
                    method = PairingMethod.PassKey;
                    break;

                case 5:
                case 7:
                    method = PairingMethod.JustWorks;
                    break;

                case 8:
                    method = PairingMethod.LedSequence;
                    break;
            }
        }
        return method;
    }

    /**
     * CardRemovalResponse performs these same two steps, so a change here should be matched there.
     */
    public final void waitForCardRemoval() {
        final ServerRequest op = ServerRequest.WaitForCardRemoval;
        registerEventHandler(op, new StatusCallback(this));
        unregisterEventHandler(op);
    }

    public static class ChallengeResponseCallback extends RouterCallback<String, String> {
        public ChallengeResponseCallback(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }

        @Override
        public void onResponse(Map<String, String> data) {
            super.onResponse(data);
            // Sets the inherited enabled flag only when the DF39 entry equals the string "5050". A
            // missing key yields null, which equals rejects, so enabled keeps its prior value.
            if ("5050".equals(data.get("DF39"))) {
                enabled = true;
            }
        }
    }

    /**
     * PairingCallbackG, H, J and K and the two pairing callbacks below add no behaviour to
     * RouterCallback beyond fixing both types to String.
     */
    public static class PairingCallbackG extends RouterCallback<String, String> {
        public PairingCallbackG(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    public static class PairingCallbackH extends RouterCallback<String, String> {
        public PairingCallbackH(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    public static class PairingCallbackJ extends RouterCallback<String, String> {
        public PairingCallbackJ(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    public static class PairingCallbackK extends RouterCallback<String, String> {
        public PairingCallbackK(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    public static class AudioJackPairingCallback extends RouterCallback<String, String> {
        public AudioJackPairingCallback(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    public static class LedPairingCallback2 extends RouterCallback<String, String> {
        public LedPairingCallback2(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }
    }

    /**
     * Discards every response; requestLedPairing uses it when the LED check passed.
     */
    public static class ResponseCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> data) {
        }
    }

    /**
     * Non-static so it can clear the enclosing DeviceConfig's waitingForCardRemoval, after the
     * base RouterCallback handling has run.
     */
    public class PairingResponse extends RouterCallback<String, String> {
        public PairingResponse(EventRouter router, ServerRequest operation) {
            super(router, operation);
        }

        @Override
        public void onResponse(Map<String, String> data) {
            super.onResponse(data);
            waitingForCardRemoval = false;
        }
    }

    /**
     * Non-static for the same reason. DeviceConfig.this gives StatusCallback the enclosing
     * instance rather than this callback.
     */
    public class CardRemovalResponse extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> data) {
            waitingForCardRemoval = false;
            final ServerRequest op3 = ServerRequest.WaitForCardRemoval;
            registerEventHandler(op3, new StatusCallback(DeviceConfig.this));
            unregisterEventHandler(op3);
        }
    }

    /**
     * Copies listeners before each loop, so a listener that adds or removes listeners inside its
     * callback does not cause ConcurrentModificationException. Delivery follows registration
     * order.
     */
    public class ReaderListenerBroadcaster implements StatusListener {
        @Override
        public void onReady(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onReady(isOk);
            }
        }

        @Override
        public void onWarning(boolean isOk, String message) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onWarning(isOk, message);
            }
        }

        @Override
        public void onConnected(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onConnected(isOk);
            }
        }

        @Override
        public void onDisconnected(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onDisconnected(isOk);
            }
        }

        @Override
        public void onTransactionResult(boolean isOk, String token, ReceiptOption firmwareUpdateAction, boolean batteryDisclaimerRequired, String swipeResult) {

            // A non-null firmwareUpdateOverride replaces the reported action before any listener
            // sees it, matching what getFirmwareUpdateStatus returns.
            if (firmwareUpdateOverride != null) {
                Logger.log("a", "firmwareUpdateStatusDetected: return: " + firmwareUpdateOverride + " instead of: " + firmwareUpdateAction, Logger.LogLevel.DEBUG);
                firmwareUpdateAction = firmwareUpdateOverride;
            }

            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onTransactionResult(isOk, token, firmwareUpdateAction, batteryDisclaimerRequired, swipeResult);
            }
        }

        @Override
        public void onSetup(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onSetup(isOk);
            }
        }

        @Override
        public void onSigned(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onSigned(isOk);
            }
        }

        @Override
        public void onDeviceReady(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceReady(isOk);
            }
        }

        @Override
        public void onBusy(boolean isOk) {
            for (StatusListener listener : new ArrayList<>(listeners)) {
                listener.onBusy(isOk);
            }
        }
    }
}
