/*
 * Runs reader pairing from a settings screen over Bluetooth, LED-sequence and audio-jack paths,
 * driving a ReaderView and a DeviceConfig router obtained by casting host to AudioJackConnector.
 * start registers dialog callbacks, readerStatusListener and the pairing event handlers, then
 * replays the recorded pendingStep; stop removes these registrations. requestToPair picks a path
 * by reader model: pairViaBluetooth adds bluetoothStatusHandler until an outcome arrives, while
 * pairViaAudioJack enters audio-jack mode and connects, after which readerStatusListener.onSetup
 * asks the SDK to pair and AudioJackPairingHandler acts on the response code. waitingToResume,
 * ignorePasskeyPrompt, pendingStep and bluetoothStatusHandler.registered carry state between these
 * callbacks.
 */
package app.settings.peripherals;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.device.AnalyticsTracker;
import app.device.BluetoothBondReceiver;
import app.device.BluetoothScanner;
import app.device.HeadsetPlugReceiver;
import app.device.PairedReaderRegistry;
import app.device.ReaderRegistry;
import app.device.RemoteDevice;
import app.device.ShownEventBus;
import app.reader.ui.DialogRequirement;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.payment.DeviceConfig;
import payment.callback.DialogCallback;
import payment.callback.StatusListener;
import app.money.imaging.Logger;
import app.roam.model.DeviceInfo;
import app.roam.types.ServerRequest;
import app.roam.types.PairingMethod;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.payment2.IngenicoReaderAdapter;
import device.util.DeviceUtils;
import app.reader.ui.BluetoothReaderState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nearly every method dereferences view, so attachView or onStateChanged must run before start or
 * any listener callback fires.
 */
public final class PairingController implements ReaderPresenter2 {

  /**
   * Every use casts this to AudioJackConnector, so any other ReaderEventMarker fails with
   * ClassCastException on first use.
   */
  public final ReaderEventMarker host;

  /**
   * Replaced on every attachView and onStateChanged; delayed lambdas read this field when they
   * run, so they act on whichever view is current then.
   */
  public ReaderView view;

  /**
   * The one instance is registered for both RequestAudioJackPairing and ConfirmAudioJackPairing,
   * and registered again after a 5050 response.
   */
  public AudioJackPairingHandler audioJackHandler;
  /**
   * Registered for both LED request kinds in start; unregistered when a 5050 response arrives and
   * in stop.
   */
  public LedPairingHandler ledHandler;
  /**
   * Final so the same instance can be added to and later removed from the router; its registered
   * flag marks a Bluetooth pairing awaiting an outcome.
   */
  public final BluetoothStatusHandler bluetoothStatusHandler = new BluetoothStatusHandler();

  /**
   * Copied from bluetoothStatusHandler.registered in stop; the next non-transition
   * readerStatusListener.onConnected outside audio-jack and LED modes clears it and skips setting
   * the state to Connectable.
   */
  public boolean waitingToResume;

  /**
   * Set when bonding is cancelled so the next 5050 response skips the passkey prompt; that
   * response and a 5052 failure both clear it again.
   */
  public boolean ignorePasskeyPrompt;

  /**
   * Set by permission callbacks and carried across view recreation through getState and
   * onStateChanged. start() replays it once, then resets it to NONE.
   */
  public LocationPermissionState.PermissionStep pendingStep = LocationPermissionState.PermissionStep.NONE;

  /**
   * Registered only by readerStatusListener.onSetup during audio-jack pairing, and unregistered in
   * stop; of its callbacks only onBondingCancelled does anything.
   */
  public BluetoothBondReceiver.Listener bondListener = new BluetoothBondReceiver.Listener() {
    @Override public boolean isActive() {
      return false;
    }

    @Override public void onBluetoothEnabled() { }

    @Override public void onBluetoothDisabled() { }

    @Override public void onDeviceBonded(RemoteDevice device) { }

    @Override public void onBondingCancelled() {
      Logger.log("PAIRING", "Received BluetoothDevice.BOND_NONE", Logger.LogLevel.DEBUG);
      // Unregisters itself first, so a cancellation is handled once per registration.
      BluetoothBondReceiver.INSTANCE.unregister(bondListener);
      view.showFailed();
      // Also marks the adapter's ledPairingPending, which start reads to show the timeout view
      // instead of showNoDevice.
      ignorePasskeyPrompt = true;
      ((IngenicoReaderAdapter) ((AudioJackConnector) host).router.deviceManager).ledPairingPending = true;
      view.showTimeout();
    }
  };

  // region Dialog Callbacks

  public final StatusListener readerStatusListener = new StatusListener() {

    // One-shot flag: onDeviceReady sets it in audio-jack mode, and the next non-transition
    // onConnected consumes it to leave audio-jack mode and show the invalid-reader path.
    public boolean invalidDialogPending;

    @Override public void onBusy(boolean transition) { }

    @Override public void onTransactionResult(boolean success, String error, ReceiptOption sign, boolean test, String gift) { }

    // Only logs; no state changes here.
    @Override public void onWarning(boolean transition, String error) {
      Logger.log("c1", "readerConnectionHandler.connectionFailed", Logger.LogLevel.DEBUG);
    }

    // In audio-jack mode the session is reset and the view finished; otherwise the current reader
    // is shown as Connectable.
    @Override public void onReady(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.deviceNotSupported", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        resetReaderState();
        view.finish();
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    // Branches are checked in priority order: audio-jack mode, then LED mode, then a pending
    // resume, and only then a Connectable state.
    @Override public void onConnected(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.notReady", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        // Transition calls are ignored in audio-jack mode, leaving invalidDialogPending set for a
        // later non-transition call.
        if (transition) {
          Logger.log("PAIRING", "    > do nothing, sticky && isInPairViaAudioJackMode", Logger.LogLevel.DEBUG);
        } else if (invalidDialogPending) {
          Logger.log("PAIRING", "    > calling showInvalidReaderDialog", Logger.LogLevel.DEBUG);
          invalidDialogPending = false;
          ((AudioJackConnector) host).router.exitPairViaAudioJackMode();
          resetReaderState();
          view.finish();
          view.showConnecting();
        }
      } else if (((AudioJackConnector) host).router.isBluetoothLedPairingEnabled()) {
        resetReaderState();
      } else if (waitingToResume) {
        Logger.log("c1", "    > do nothing, waitingToResumeAfterSystemPairingDialogFinishes", Logger.LogLevel.DEBUG);
        waitingToResume = false;
      } else {
        Logger.log("c1", "    > set connection state to unknown", Logger.LogLevel.DEBUG);
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    // Outside audio-jack mode the reader state becomes SettingUp; in that mode nothing happens
    // beyond logging.
    @Override public void onDisconnected(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.settingUp", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        Logger.log("c1", " This shouldn't happen b/c we prevent setup during pairing", Logger.LogLevel.DEBUG);
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.SettingUp);
      }
    }

    // The session is told to ignore the audio jack and the bond listener is registered before the
    // SDK call, so a BOND_NONE during pairing is caught.
    @Override public void onSetup(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.deviceReady", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        BluetoothReaderState session = ((AudioJackConnector) host).session;
        Logger.log(BluetoothReaderState.TAG, "enterIgnoreAudioJackWhilePairingMode", Logger.LogLevel.DEBUG);
        session.ignoringAudioJack = true;
        Logger.log("PAIRING", "Register receiver to listen for BOND_NONE", Logger.LogLevel.DEBUG);
        BluetoothBondReceiver.INSTANCE.register(bondListener);
        callSdkToPairViaAudioJack();
      } else if (((AudioJackConnector) host).session.getCurrentReader() != null && bluetoothStatusHandler.registered) {
        if (((AudioJackConnector) host).session.getCurrentReader() != null) {
          PairedReaderRegistry.INSTANCE.updateReader(((AudioJackConnector) host).session.getCurrentReader(),
            ((AudioJackConnector) host).router.getReaderVersion());
        }
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connected);
      }

    }

    // In audio-jack mode the session is reset; otherwise the reader falls back to Connectable.
    @Override public void onSigned(boolean transition) {
      Logger.log("PAIRING", "readerConnectionHandler.setupFailed", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        resetReaderState();
        Logger.log("PAIRING", "This shouldn't happen b/c we prevent setup during pairing", Logger.LogLevel.DEBUG);
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    // Outside audio-jack mode the reader is shown as Connecting; inside it the flag arms the
    // invalid-reader branch of onConnected.
    @Override public void onDeviceReady(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.detectionStarted", Logger.LogLevel.DEBUG);
      if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
        invalidDialogPending = true;
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connecting);
      }
    }

  };

  /**
   * Static helper that forwards the state to view.setListener; nothing is stored in the
   * controller.
   */
  public static void setConnectionState(PairingController controller, ReaderConnectionState state) {
    Logger.log("c1", "setConnectionStateForCurrentBluetoothReader: " + state, Logger.LogLevel.DEBUG);
    controller.view.setListener(state);
  }

  /**
   * Registered by start when audio-jack mode is already on and by pairViaAudioJack; an unplug
   * aborts audio-jack pairing unless the session's ignoreHeadsetUnplug is set.
   */
  public final HeadsetPlugReceiver.HeadsetListener headsetListener = new HeadsetPlugReceiver.HeadsetListener() {

    @Override public void onPlugged(boolean hasMicrophone) { }

    @Override public void onUnplugged() {
      if (!((AudioJackConnector) host).session.ignoreHeadsetUnplug) {
        view.showTimeout();
        view.showFailed();
        BluetoothReaderState session = ((AudioJackConnector) host).session;
        // Clears the session name and leaves the session's ignore mode before the router leaves
        // audio-jack mode.
        session.lastName = null;

        session.exitAudioJackIgnoreMode();
        DeviceConfig readerManager = ((AudioJackConnector) host).router;
        // showPasskeyConfirmation sets this true; start skips its audio-jack teardown branch while
        // it is true, so it is cleared here.
        readerManager.audioJackMode = false;
        readerManager.exitPairViaAudioJackMode();

        // Unregisters itself, so later unplugs do nothing until pairViaAudioJack or start
        // registers it again.
        HeadsetPlugReceiver.INSTANCE.unregister(this);
      }
    }

  };

  /**
   * Dispatches on the DF39 entry: 5051 completes, 5053 reports an unsupported reader, 5052 reports
   * failure, 5050 asks for passkey confirmation, and any other value only finishes the view.
   */
  public class AudioJackPairingHandler extends DialogCallback<String, String> {

    @Override public void onResponse(Map<String, String> extra) {
      // When DF39 is absent responseCode is null; every equals test is false and control reaches
      // the final else branch.
      String responseCode = extra.get("DF39");

      Logger.log("PAIRING", "RequestPairViaAudioJackPairingHandler.onResponse" + ":responseCode:" + responseCode, Logger.LogLevel.DEBUG);

      // Build Reader from Response
      DeviceInfo reader = new DeviceInfo(
        ReaderModel.fromString(extra.get("CardReaderType")),
        ReaderCommType.fromString(extra.get("CardReaderCommunicationType")),
        extra.get("CardReaderName"),
        extra.get("CardReaderIdentifier"),
        "",
        ReaderConnectionState.Connectable);

      // setCurrentReader must precede addCurrentReaderToPairedList, which reads the session's
      // current reader rather than the local variable.
      if ("5051".equals(responseCode)) {
        // Track completed event
        AnalyticsTracker.INSTANCE.logPairing(Boolean.TRUE);
        CommonUtils.logLatency("RP450 card reader AJ pairing completed");
        Logger.log("PAIRING", "ReaderPairingSucceeded " + reader.toString(), Logger.LogLevel.DEBUG);

        // Clean up, update current reader, add to list
        ((AudioJackConnector) host).session.exitAudioJackIgnoreMode();
        resetReaderState();
        ((AudioJackConnector) host).session.setCurrentReader(reader);
        addCurrentReaderToPairedList(PairingController.this);
        // The state is set and listeners notified after the reader has been stored and persisted.
        reader.state = ReaderConnectionState.Connectable;
        reader.notifyListeners();

        // also query the reader version
        String readerVersion = ((AudioJackConnector) host).router.getReaderVersion();
        // update the paired reader info
        if (((AudioJackConnector) host).session.getCurrentReader() != null) {
          PairedReaderRegistry.INSTANCE.updateReader(((AudioJackConnector) host).session.getCurrentReader(), readerVersion);
        }

        // exit pair via audio jack mode
        view.finish();
        ((AudioJackConnector) host).router.exitPairViaAudioJackMode();

        // Show we did it
        view.showPermissionGranted();
        // Hides the pairing UI last, after the view has been finished and permission shown as
        // granted.
        hidePairingUi(PairingController.this);
      } else if ("5053".equals(responseCode)) {
        // reader not supported
        Logger.log("PAIRING", "ReaderPairingNotSupported", Logger.LogLevel.DEBUG);

        // Alert to invalid type
        ((AudioJackConnector) host).session.exitAudioJackIgnoreMode();
        ((AudioJackConnector) host).session.lastName = null;
        ((AudioJackConnector) host).router.exitPairViaAudioJackMode();

        // Finishes the view, then shows the invalid-reader view after leaving audio-jack mode.
        view.finish();
        view.showConnecting();
      } else if ("5052".equals(responseCode)) {
        // pairing failed
        AnalyticsTracker.INSTANCE.logPairing(Boolean.FALSE);
        // Failure is tracked with Boolean.FALSE, matching the TRUE logged on success.
        Logger.log("PAIRING", "ReaderPairingFailed", Logger.LogLevel.DEBUG);

        ((AudioJackConnector) host).router.exitPairViaAudioJackMode();
        ((AudioJackConnector) host).session.exitAudioJackIgnoreMode();
        ((AudioJackConnector) host).session.lastName = null;

        // Cleared so a later attempt is not left skipping its passkey prompt.
        ignorePasskeyPrompt = false;
        view.finish();
      } else if ("5050".equals(responseCode)) {
        // A confirmation arriving outside audio-jack mode only leaves ignore mode and finishes;
        // returning early also skips the handler re-registration below.
        if (!((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
          ((AudioJackConnector) host).session.exitAudioJackIgnoreMode();
          view.finish();
          Logger.log("PAIRING", "ReaderPairingConfirmation but not in AJPairingMode, so do nothing", Logger.LogLevel.DEBUG);
          return;
        }

        // Stops the discovery started in callSdkToPairViaAudioJack.
        BluetoothScanner.INSTANCE.cancelDiscovery();

        // skip the passkey prompt when the bond was cancelled in the meantime
        if (ignorePasskeyPrompt) {
          // The flag is consumed here: one cancelled bond suppresses exactly one passkey prompt.
          ignorePasskeyPrompt = false;
        } else {
          // May be null when the entry is missing; it is passed on unchanged to the view.
          final String readerPassKey = extra.get("CardReaderPairingPasskeyReader");

          Logger.log("PAIRING", "ReaderPairingConfirmation " + reader.toString(), Logger.LogLevel.DEBUG);

          // Shown after 500 ms; showPasskeyConfirmation checks isResumed again when it runs, since
          // the screen may have paused meanwhile.
          DeviceUtils.postDelayed2(() -> showPasskeyConfirmation(readerPassKey), 500L);
        }

        // Per the log, the handler is registered again on RequestAudioJackPairing so the later
        // status response reaches it.
        Logger.log("PAIRING", "Re-register for RequestAudioJackPairing event to get status", Logger.LogLevel.DEBUG);

        ((AudioJackConnector) host).router.registerEventHandler(ServerRequest.RequestAudioJackPairing, audioJackHandler);
      } else {
        // Unknown codes finish the view and are logged.
        view.finish();

        Logger.log("PAIRING", "*** unknown response code: " + responseCode, Logger.LogLevel.DEBUG);
      }
    }

    /**
     * Does nothing when the view is not resumed; otherwise sets audioJackMode, which start treats
     * as a passkey prompt being on screen.
     */
    public void showPasskeyConfirmation(String readerPassword) {
      if (!view.isResumed()) {
        return;
      }
      ((AudioJackConnector) host).router.audioJackMode = true;
      view.showMessage(readerPassword);
    }

  }

  /**
   * Answers an LED pairing request: on 5050 it lists the entries, on any other value it clears the
   * session name and leaves LED mode.
   */
  public class LedPairingHandler extends DialogCallback<String, String> {

    @Override public void onResponse(Map<String, String> extra) {
      String userCode = extra.get("DF39");
      // On 5050 both LED handlers are unregistered before the list is shown, so further responses
      // no longer reach this handler.
      if ("5050".equals(userCode)) {
        unregisterLedPairingHandlers();

        // The response map passes through CommonUtils.removeNonLedEntries before its remaining
        // values are shown.
        CommonUtils.removeNonLedEntries(extra);

        // The values are copied into a new list for the view rather than handing over the map's
        // view.
        view.showDevices(new ArrayList<>(extra.values()));
      } else {
        ((AudioJackConnector) host).session.lastName = null;
        ((AudioJackConnector) host).router.exitPairViaBluetoothLedMode();
      }
    }

  }

  /**
   * Added to the router by startListeningForPairingViaBluetoothToComplete and removed by the stop
   * helper; several outcomes stop listening and hide the pairing UI.
   */
  public final class BluetoothStatusHandler implements StatusListener {

    /**
     * True between the start and stop helpers; stop copies it into waitingToResume and
     * readerStatusListener.onSetup checks it.
     */
    public boolean registered;

    /**
     * Only hides the pairing UI; the handler stays registered.
     */
    @Override public void onBusy(boolean transition) {
      hidePairingUi(PairingController.this);
    }

    /**
     * Persists the session's current reader through the shared helper.
     */
    @Override public void onTransactionResult(boolean success, String error, ReceiptOption sign, boolean test, String gift) {
      addCurrentReaderToPairedList(PairingController.this);
    }

    /**
     * Stops listening before hiding the UI.
     */
    @Override public void onReady(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.deviceNotSupported", Logger.LogLevel.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      hidePairingUi(PairingController.this);
    }

    /**
     * Counts as a failed pairing in analytics, unlike onReady.
     */
    @Override public void onWarning(boolean transition, String reason) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.connectionFailed", Logger.LogLevel.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      AnalyticsTracker.INSTANCE.logPairing(Boolean.FALSE);
      hidePairingUi(PairingController.this);
    }

    /**
     * Success is tracked even on transition calls, but listening stops and the UI hides only for
     * non-transition ones.
     */
    @Override public void onConnected(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.notReady", Logger.LogLevel.DEBUG);
      if (!transition) {
        stopListeningForPairingViaBluetoothToComplete(PairingController.this);
        view.finish();
      }
      AnalyticsTracker.INSTANCE.logPairing(Boolean.TRUE);
      if (!transition) {
        hidePairingUi(PairingController.this);
      }
    }

    /**
     * Finishes and hides the UI but leaves the handler registered.
     */
    @Override public void onDisconnected(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.settingUp", Logger.LogLevel.DEBUG);
      view.finish();
      hidePairingUi(PairingController.this);
    }

    /**
     * Leaves both Bluetooth and Bluetooth LED pairing modes before hiding the UI.
     */
    @Override public void onSetup(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.deviceReady", Logger.LogLevel.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      ((AudioJackConnector) host).router.exitPairViaBluetoothMode();
      ((AudioJackConnector) host).router.exitPairViaBluetoothLedMode();
      hidePairingUi(PairingController.this);
    }

    /**
     * Stops listening and hides the UI.
     */
    @Override public void onSigned(boolean transition) {
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.setupFailed", Logger.LogLevel.DEBUG);
      hidePairingUi(PairingController.this);
    }

    /**
     * Logs only.
     */
    @Override public void onDeviceReady(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.detectionStarted", Logger.LogLevel.DEBUG);
    }

  };

  /**
   * Does nothing when the session has no current reader; otherwise appends it without checking for
   * an existing entry.
   */
  public static void addCurrentReaderToPairedList(PairingController controller) {
    DeviceInfo deviceInfo = ((AudioJackConnector) controller.host).session.getCurrentReader();
    Logger.log("c1", "addCurrentBluetoothReaderToPersistedPairedReaderList: " + deviceInfo, Logger.LogLevel.DEBUG);
    if (deviceInfo != null) {
      PairedReaderRegistry registry = PairedReaderRegistry.INSTANCE;
      // Load, append, save and listener notification all run under the registry lock, so other
      // threads using that lock see them as one step.
      synchronized (registry) {
        // Loads first so the append goes on top of the stored list instead of a stale one.
        registry.loadPairedReaders();
        registry.pairedReaders.add(deviceInfo);
        PairedDeviceStore.saveReader(deviceInfo);
        List<PairedReaderRegistry.PairedReaderListener> listeners = registry.listeners;
        // A null listener list is skipped rather than treated as an error.
        if (listeners != null) {
          for (PairedReaderRegistry.PairedReaderListener listener : listeners) {
            listener.onReaderAdded(deviceInfo);
          }
        }
      }
    }
  }

  // endregion

  // region Handle events from host

  public PairingController(ReaderEventMarker host) {
    // view stays unset here; attachView or onStateChanged supplies it.
    this.host = host;
    // Both handlers are created once and reused across every start and stop cycle.
    audioJackHandler = new AudioJackPairingHandler();
    ledHandler = new LedPairingHandler();
  }

  /**
   * Sets the view from static registry flags, registers callbacks and handlers, repairs an
   * interrupted audio-jack or LED session, then replays pendingStep.
   */
  @Override
  public void start() {
    // Each static ReaderRegistry flag selects one of two view calls; connectOnStart on the host
    // does the same below.
    if (ReaderRegistry.hasSupportedReaders) {
      view.showLocationHint();
    } else {
      view.hideLoading();
    }

    if (ReaderRegistry.usbEnabled) {
      view.showReconnecting();
    } else {
      view.startScan();
    }

    if (ReaderRegistry.hasAudioReaders) {
      view.showSettings();
    } else {
      view.stopScan();
    }

    if (((AudioJackConnector) host).connectOnStart) {
      view.showScanTimeout();
    } else {
      view.showScanStarted();
    }

    // Callbacks are keyed by dialog tag; put replaces any earlier entry, and stop removes the same
    // five keys.
    ShownEventBus.INSTANCE.callbacks.put("DIALOG_ENABLE_BLUETOOTH", new BluetoothSettingsCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION", new PairingCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG", new ControllerCallbackAdapter(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG", new MicrophoneSettingsCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_PERMISSION_REQUIRED_LOCATION_FOR_NEW_CONNECTION_DIALOG", new LocationSettingsListener(this));

    Logger.log("c1", "registerReaderConnectionHandler", Logger.LogLevel.DEBUG);
    ((AudioJackConnector) host).router.addListener(readerStatusListener);

    // Setup Handlers
    ((AudioJackConnector) host).router.registerEventHandler(ServerRequest.RequestAudioJackPairing, audioJackHandler);
    ((AudioJackConnector) host).router.registerEventHandler(ServerRequest.ConfirmAudioJackPairing, audioJackHandler);

    ((AudioJackConnector) host).router.registerEventHandler(ServerRequest.RequestLedPairing, ledHandler);
    ((AudioJackConnector) host).router.registerEventHandler(ServerRequest.ConfirmLedPairing, ledHandler);

    // Registers the headset listener only when audio-jack mode was already on, such as after
    // returning mid-pairing.
    if (((AudioJackConnector) host).router.isAudioJackPairingEnabled()) {
      HeadsetPlugReceiver.INSTANCE.register(headsetListener);
    }

    Logger.log("c1",
      "onResume:" +
      "\nisInPairViaAudioJackMode: " + ((AudioJackConnector) host).router.isAudioJackPairingEnabled() +
      "\nisShowingSettingsRP450PairingDialogFragment: " + view.isScanning() +
      "\nisShowingRP450PairingConfirmationDialog: " + ((AudioJackConnector) host).router.audioJackMode,
      Logger.LogLevel.DEBUG
    );

    // Audio-jack mode with neither the pairing dialog nor a passkey prompt showing is treated as
    // interrupted: a cancelled bond shows the timeout view, else showNoDevice.
    if (((AudioJackConnector) host).router.isAudioJackPairingEnabled() && !view.isScanning()
        && !((AudioJackConnector) host).router.audioJackMode) {
      view.finish();
      if (((IngenicoReaderAdapter) ((AudioJackConnector) host).router.deviceManager).ledPairingPending) {
        view.showTimeout();
      } else {
        view.showNoDevice();
      }
    } else if (((AudioJackConnector) host).router.isBluetoothLedPairingEnabled()) {
      view.showNoDevice();
    } else if (!((AudioJackConnector) host).router.isPairingActive()) {
      view.finish();

      Logger.log("c1", "   dismissProgress", Logger.LogLevel.DEBUG);
    }

    // resume the step that was pending when the view was recreated
    LocationPermissionState.PermissionStep step = pendingStep;
    // onStateChanged may store whatever the state returns, including null.
    if (step != null) {
      // Dispatches on the enum's ordinal position, so reordering PermissionStep constants changes
      // which branch runs.
      switch (step.ordinal()) {
        case 1:
          pairWithAvailableReaderType();
          break;

        case 2:
          view.showDisconnected();
          break;

        case 3:
          // pendingStep still holds the replayed step here, so checkLocationPermission will not
          // raise its prompt again.
          checkLocationPermission();
          break;

        // Starts audio-jack pairing, then resets the session's connectionMode to NONE.
        case 4:
          pairViaAudioJack();
          ((AudioJackConnector) host).session.connectionMode = DialogRequirement.NONE;
          break;

        case 5:
          view.showError();
          break;

        case 6:
          // The microphone check likewise runs while pendingStep is not NONE, so a missing
          // permission produces no new prompt.
          checkMicrophonePermission();
          ((AudioJackConnector) host).session.connectionMode = DialogRequirement.NONE;
          pendingStep = LocationPermissionState.PermissionStep.NONE;
          break;

        default:
          break;
      }

      // Clears the step so a later start does not replay it again.
      pendingStep = LocationPermissionState.PermissionStep.NONE;
    }
  }

  /**
   * Removes the status listener, dialog callbacks, receivers and event handlers registered by
   * start and the pairing paths.
   */
  @Override
  public void stop() {
    Logger.log("c1", "unregisterReaderConnectionHandler", Logger.LogLevel.DEBUG);
    ((AudioJackConnector) host).router.removeListener(readerStatusListener);

    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_ENABLE_BLUETOOTH");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_PERMISSION_REQUIRED_LOCATION_FOR_NEW_CONNECTION_DIALOG");

    // unregister headset listener
    HeadsetPlugReceiver.INSTANCE.unregister(headsetListener);

    // unregister bond listener
    BluetoothBondReceiver.INSTANCE.unregister(bondListener);

    // cleanup event handlers
    ((AudioJackConnector) host).router.unregisterEventHandler(ServerRequest.RequestAudioJackPairing);
    ((AudioJackConnector) host).router.unregisterEventHandler(ServerRequest.ConfirmAudioJackPairing);
    // Unregisters both LED handlers through the shared helper.
    unregisterLedPairingHandlers();

    // remember to continue pairing on resume
    waitingToResume = bluetoothStatusHandler.registered;
  }

  /**
   * Replaces and attaches the view; a null state keeps the current pendingStep, otherwise its step
   * is taken.
   */
  @Override public void onStateChanged(ReaderView readerView, LocationPermissionState pairingState) {
    view = readerView;
    readerView.attachPresenter(this);
    if (pairingState != null) {
      pendingStep = pairingState.getPermissionStep();
    }
  }

  /**
   * Assigns the view and attaches this presenter in one expression.
   */
  @Override public void attachView(ReaderView v) {
    (view = v).attachPresenter(this);
  }

  // endregion

  // region Bluetooth Manager

  @Override public void onReaderReady() {
    // These permission callbacks only record a step; start replays it on its next run.
    pendingStep = LocationPermissionState.PermissionStep.AFTER_GRANTING_LOCATION_PERMISSION;
  }

  @Override public void onReaderMissing() {
    // host.deviceManager is cast to BluetoothScanner; when enabled the location check runs,
    // otherwise the ready-state view is shown.
    if (((BluetoothScanner) ((AudioJackConnector) host).deviceManager).isEnabled()) {
      checkLocationPermission();
    } else {
      view.showReadyState();
    }
  }

  @Override public void onReconnect() {
    // Recorded for replay by start.
    pendingStep = LocationPermissionState.PermissionStep.AFTER_DENYING_LOCATION_PERMISSION;
  }

  @Override public void onMicrophonePermissionDenied() {
    // Recorded for replay by start.
    pendingStep = LocationPermissionState.PermissionStep.AFTER_DENYING_MICROPHONE_PERMISSION;
  }

  @Override public void onMicrophonePermissionGranted() {
    // Recorded for replay by start.
    pendingStep = LocationPermissionState.PermissionStep.AFTER_GRANTING_MICROPHONE_PERMISSION;
  }

  @Override
  public void onReaderStatus(DeviceInfo deviceInfo) {
    Logger.log("PAIRING", "requestToPair: " + deviceInfo.toString(), Logger.LogLevel.DEBUG);
    if (!view.hasPermission() && !view.isBluetoothOn() && !view.isUsbSupported() && !view.isReady()) {
      view.isUsbConnected();
    }
    // Pairing runs after 250 ms and only if the view is still resumed at that moment.
    DeviceUtils.postDelayed2(() -> {
      if (view.isResumed()) {
        pairViaBluetooth(deviceInfo);
      }
    }, 250L);
  }

  @Override public void onStartConnect() {
    // Restarts scanning on the view.
    view.restartScan();
  }

  @Override public void onStopConnect() {
    // Starts audio-jack pairing directly, without the microphone permission check.
    pairViaAudioJack();
  }

  @Override public void onSettingsOpened() {
    view.dismissDialog();
  }

  @Override public void onResumeConnect() {
    view.showEmpty();
  }

  @Override public void handleReaderEvent(ReaderModel readerModel) {
    // Delays 250 ms; requestToPair itself ignores the call if the view is no longer resumed.
    DeviceUtils.postDelayed2(() -> requestToPair(readerModel), 250L);
  }

  @Override public LocationPermissionState getState() {
    // Wraps the current step so onStateChanged can restore it after the view is recreated.
    return new CallbackHolder(pendingStep);
  }

  /**
   * With coarse location granted, pairing proceeds; without it the prompt appears only when no
   * step is pending, so a replayed step cannot loop.
   */
  public final void checkLocationPermission() {
    boolean locationPermission = ContextCompat.checkSelfPermission(((AudioJackConnector) host).context,
      Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    if (locationPermission) {
      pairWithAvailableReaderType();
    } else if (pendingStep == LocationPermissionState.PermissionStep.NONE) {
      view.showResume();
    }
  }

  /**
   * With RECORD_AUDIO granted, audio-jack pairing starts; otherwise, if no step is pending,
   * connectionMode becomes FRAGMENT and the completed view is shown.
   */
  public final void checkMicrophonePermission() {
    boolean audioPermission = ContextCompat.checkSelfPermission(((AudioJackConnector) host).context,
      Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    if (audioPermission) {
      pairViaAudioJack();
    } else if (pendingStep == LocationPermissionState.PermissionStep.NONE) {
      ((AudioJackConnector) host).session.connectionMode = DialogRequirement.FRAGMENT;
      view.showCompleted();
    }
  }

  /**
   * Resets the session's connection state, then calls view.requestPermission.
   */
  public final void resetReaderState() {
    ((AudioJackConnector) host).session.resetConnectionState();
    view.requestPermission();
  }

  /**
   * With exactly one Bluetooth reader model, e.g. a list of one, pairing starts for it after 250
   * ms; zero or several models show the busy view instead.
   */
  public final void pairWithAvailableReaderType() {
    List<ReaderModel> readerModels = ReaderRegistry.bluetoothReaders();
    if (readerModels.size() == 1) {
      ((AudioJackConnector) host).session.finishConnecting();

      final ReaderModel readerModel = readerModels.get(0);
      DeviceUtils.postDelayed2(() -> requestToPair(readerModel), 250L);
    } else {
      view.showBusy();
    }
  }

  public void requestToPair(ReaderModel readerModel) {
    // Ignored entirely when the view is not resumed; the model is stored on the host before any
    // branch.
    if (view.isResumed()) {
      Logger.debugWithTag("PAIRING", "requestToPair: " + readerModel);
      ((AudioJackConnector) host).setReaderModel(readerModel);
      // RP450c shows one of two views depending on whether a headset is plugged.
      if (readerModel == ReaderModel.RP450c) {
        if (((AudioJackConnector) host).isHeadsetPlugged()) {
          view.showIdle();
        } else {
          view.showUsbPermission();
        }
      } else if (readerModel == ReaderModel.MOBY5500) {
        ((AudioJackConnector) host).router.enterPairViaBluetoothLedMode();
        view.showMoby5500Pairing();
      } else {
        ((AudioJackConnector) host).router.enterPairViaBluetoothMode();
        // A model outside the four listed gets Bluetooth mode but no extra view call.
        if (readerModel == ReaderModel.RP45BT) {
          view.clearResults();
        } else if (readerModel == ReaderModel.RP750x) {
          view.showRetry();
        } else if (readerModel == ReaderModel.MOBY3000) {
          view.showHelp();
        } else if (readerModel == ReaderModel.MOBY8500) {
          view.showProgress();
        }
      }
    }
  }

  /**
   * Leaves the session's audio-jack ignore mode; also run 2000 ms after Bluetooth listening stops.
   */
  public void clearReaderState() {
    ((AudioJackConnector) host).session.exitAudioJackIgnoreMode();
  }

  /**
   * Starts listening for outcomes before activating the reader, so status callbacks during
   * activation reach bluetoothStatusHandler.
   */
  public final void pairViaBluetooth(final DeviceInfo reader) {
    Logger.log("PAIRING", "pairViaBluetooth", Logger.LogLevel.DEBUG);

    view.showWarning();
    view.showNoDevice();

    ((AudioJackConnector) host).session.setCurrentReader(reader);

    startListeningForPairingViaBluetoothToComplete();
    CommonUtils.logLatency("Bluetooth pairing in progress");

    Logger.log("c1", "activateReader", Logger.LogLevel.DEBUG);

    ((AudioJackConnector) host).session.enterReaderDetectionMode();
    Logger.log("c1", "refreshUiBeforeActivatingReader", Logger.LogLevel.DEBUG);
    resetReaderState();

    // The reader is marked Connecting and its listeners notified before the router's device type
    // is set.
    reader.state = ReaderConnectionState.Connecting;
    reader.notifyListeners();

    ((AudioJackConnector) host).session.setCurrentReader(reader);

    ((AudioJackConnector) host).router.setDeviceType(
      ((AudioJackConnector) host).context.getApplicationContext(), reader.provider, null);
    view.hideWarning();

    CommonUtils.logLatency(String.format("Activate reader with device type::%s and communication type::%s",
      reader.provider, reader.region));

    ((AudioJackConnector) host).session.enterReaderDetectionMode();

    // Readers whose provider maps to LedSequence start LED pairing on the adapter, with a callback
    // that answers on RequestLedPairing for ledHandler.
    if (PairingMethod.LedSequence.equals(DeviceConfig.mapPairingMethod(reader.provider))) {
      DeviceConfig readerManager = ((AudioJackConnector) host).router;
      // The reader is kept as the router's pending pairing listener before the LED request is
      // sent.
      readerManager.pendingPairingListener = reader;
      IngenicoReaderAdapter device = (IngenicoReaderAdapter) readerManager.deviceManager;
      device.requestLedPairing(new DeviceConfig.ChallengeResponseCallback(readerManager, ServerRequest.RequestLedPairing), reader);
    } else {
      ((AudioJackConnector) host).router.setFirmwareUpdateListener(reader);
    }
  }

  /**
   * Enters audio-jack mode and resets the session before any connection attempt.
   */
  public final void pairViaAudioJack() {
    ((AudioJackConnector) host).router.enterPairViaAudioJackMode();
    ((AudioJackConnector) host).session.finishConnecting();
    resetReaderState();
    view.showNoDevice();
    // Registers the headset listener so an unplug aborts this pairing.
    HeadsetPlugReceiver.INSTANCE.register(headsetListener);
    AudioJackConnector pairingHost = (AudioJackConnector) host;
    Logger.log("PAIRING", "useAudioJackAddmWithSingleRP450c", Logger.LogLevel.DEBUG);
    CommonUtils.logLatency("Pairing: release reader");
    // connectAudioJack runs only from the release callback, i.e. after the router has released the
    // reader.
    pairingHost.router.releaseReader(() -> pairingHost.connectAudioJack());
  }

  /**
   * Unregisters both LED request kinds; used on a 5050 LED response and in stop.
   */
  public final void unregisterLedPairingHandlers() {
    ((AudioJackConnector) host).router.unregisterEventHandler(ServerRequest.RequestLedPairing);
    ((AudioJackConnector) host).router.unregisterEventHandler(ServerRequest.ConfirmLedPairing);
  }

  /**
   * Calls the SDK to pair to reader over AJ mode
   */
  private void callSdkToPairViaAudioJack() {
    // Discovery started here is cancelled when the 5050 confirmation arrives.
    Logger.log("PAIRING", "callSdkToPairViaAudioJack", Logger.LogLevel.DEBUG);
    BluetoothScanner.INSTANCE.startDiscovery();
    CommonUtils.logLatency("RP450 card reader AJ pairing started");
    DeviceConfig readerManager = ((AudioJackConnector) host).router;
    IngenicoReaderAdapter device = (IngenicoReaderAdapter) readerManager.deviceManager;
    DeviceConfig.ChallengeResponseCallback callback =
      new DeviceConfig.ChallengeResponseCallback(readerManager, ServerRequest.RequestAudioJackPairing);
    Logger.log("PAIRING", "requestAudioJackPairing", Logger.LogLevel.DEBUG);
    // Sends the request only on an initialized adapter; otherwise nothing is sent and only a log
    // line records it.
    if (device.isInitialized()) {
      IngenicoReaderAdapter.PairingListener request = device.pairingListener;
      // The adapter's single pairingListener has its callback replaced on every call.
      request.callback = callback;
      device.paymentDevice.requestPairing(request);
    } else {
      Logger.log("PAIRING", "    ignored since not connected to device", Logger.LogLevel.DEBUG);
    }
  }

  /**
   * Static helper: clears the flag, removes the handler, finishes the view and, 2000 ms later,
   * leaves audio-jack ignore mode.
   */
  public static void stopListeningForPairingViaBluetoothToComplete(PairingController controller) {
    Logger.log("PAIRING", "stopListeningForPairingViaBluetoothToComplete", Logger.LogLevel.DEBUG);
    BluetoothStatusHandler statusHandler = controller.bluetoothStatusHandler;
    Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.unregister", Logger.LogLevel.DEBUG);
    statusHandler.registered = false;
    ((AudioJackConnector) controller.host).router.removeListener(statusHandler);
    controller.view.finish();
    DeviceUtils.postDelayed2(() -> controller.clearReaderState(), 2000L);
  }

  /**
   * Static helper calling showCancelled, then showSuccess on the controller's view.
   */
  public static void hidePairingUi(PairingController controller) {
    controller.view.showCancelled();
    controller.view.showSuccess();
  }

  /**
   * Sets the flag before adding the handler, so the flag already reads true if the router calls
   * back during add.
   */
  private void startListeningForPairingViaBluetoothToComplete() {
    Logger.log("PAIRING", "startListeningForPairingViaBluetoothToComplete", Logger.LogLevel.DEBUG);
    Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.register", Logger.LogLevel.DEBUG);
    bluetoothStatusHandler.registered = true;
    ((AudioJackConnector) host).router.addListener(bluetoothStatusHandler);
  }

  // endregion
}
