package app.settings.peripherals;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.device.AnalyticsTracker;
import app.device.BluetoothBondReceiver;
import app.device.BluetoothScanner;
import app.device.HeadsetPlugReceiver;
import app.device.PairedReaderRegistry;
import app.device.ReaderFeatures;
import app.device.RemoteDevice;
import app.device.ShownEventBus;
import app.reader.ui.DialogRequirement;
import app.settings.PairingSession;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.payment.DeviceConfig;
import payment.callback.DialogCallback;
import roam.core.callback.StatusListener;
import app.money.imaging.Logger;
import app.roam.model.DeviceInfo;
import roam.core.types.HplEvent;
import app.roam.types.PairingMethod;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import roam.sdk.ReaderDevice;
import util.thread.MainThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presenter for pairing a card reader by audio jack, Bluetooth or LED sequence. It turns reader
 * status callbacks, HPL pairing events and permission results into view calls. Listeners are
 * attached in start() and detached in stop().
 */
public final class PairingController implements ReaderPresenter2 {

  /**
   * Every use casts this to ReaderPairingHost, so any other ReaderEventMarker fails with
   * ClassCastException on first use.
   */
  public final ReaderEventMarker host;

  public ReaderView view;

  public AudioJackPairingHandler audioJackHandler;
  public LedPairingHandler ledHandler;
  public final BluetoothStatusHandler bluetoothStatusHandler = new BluetoothStatusHandler();

  public boolean waitingToResume;

  /**
   * Set when a bond is cancelled. The next "5050" confirmation skips the passkey dialog, and a
   * "5052" failure clears it too.
   */
  public boolean ignorePasskeyPrompt;

  /**
   * Set by permission callbacks and carried across view recreation through getState and
   * restoreView. start() replays it once, then resets it to NONE.
   */
  public PairingState.PermissionStep pendingStep = PairingState.PermissionStep.NONE;

  /**
   * Only onBondingCancelled does anything. It is registered just while audio-jack pairing is set
   * up.
   */
  public BluetoothBondReceiver.Listener bondListener = new BluetoothBondReceiver.Listener() {
    @Override public boolean isActive() {
      return false;
    }

    @Override public void onBluetoothEnabled() { }

    @Override public void onBluetoothDisabled() { }

    @Override public void onDeviceBonded(RemoteDevice device) { }

    @Override public void onBondingCancelled() {
      Logger.log("PAIRING", "Received BluetoothDevice.BOND_NONE", Logger.Level.DEBUG);
      // Unregistering first keeps a repeated BOND_NONE from running this twice.
      // ignorePasskeyPrompt makes the next "5050" confirmation skip the passkey dialog.
      // ledPairingPending makes start() show the timeout instead of the no-device state after a
      // resume.
      BluetoothBondReceiver.INSTANCE.unregister(bondListener);
      view.showFailed();
      ignorePasskeyPrompt = true;
      ((ReaderDevice) ((ReaderPairingHost) host).readerManager.sdkDevice).ledPairingPending = true;
      view.showTimeout();
    }
  };

  // region Dialog Callbacks

  public final StatusListener readerStatusListener = new StatusListener() {

    // Set by onDeviceReady in audio-jack mode and cleared by the next non-transition onConnected.
    public boolean invalidDialogPending;

    @Override public void onBusy(boolean transition) { }

    @Override public void onTransactionResult(boolean success, String error, ReceiptOption sign, boolean test, String gift) { }

    @Override public void onWarning(boolean transition, String error) {
      Logger.log("c1", "readerConnectionHandler.connectionFailed", Logger.Level.DEBUG);
    }

    @Override public void onReady(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.deviceNotSupported", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        resetReaderState();
        view.finish();
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    @Override public void onConnected(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.notReady", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        // In audio-jack mode, transition (sticky) events are ignored. Only a fresh event acts on a
        // pending invalid-reader flag.
        if (transition) {
          Logger.log("PAIRING", "    > do nothing, sticky && isInPairViaAudioJackMode", Logger.Level.DEBUG);
        } else if (invalidDialogPending) {
          Logger.log("PAIRING", "    > calling showInvalidReaderDialog", Logger.Level.DEBUG);
          invalidDialogPending = false;
          ((ReaderPairingHost) host).readerManager.exitPairViaAudioJackMode();
          resetReaderState();
          view.finish();
          view.showConnecting();
        }
      } else if (((ReaderPairingHost) host).readerManager.isBluetoothLedPairingEnabled()) {
        resetReaderState();
      } else if (waitingToResume) {
        Logger.log("c1", "    > do nothing, waitingToResumeAfterSystemPairingDialogFinishes", Logger.Level.DEBUG);
        waitingToResume = false;
      } else {
        Logger.log("c1", "    > set connection state to unknown", Logger.Level.DEBUG);
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    @Override public void onDisconnected(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.settingUp", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        Logger.log("c1", " This shouldn't happen b/c we prevent setup during pairing", Logger.Level.DEBUG);
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.SettingUp);
      }
    }

    @Override public void onSetup(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.deviceReady", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        PairingSession session = ((ReaderPairingHost) host).session;
        Logger.log(PairingSession.TAG, "enterIgnoreAudioJackWhilePairingMode", Logger.Level.DEBUG);
        session.ignoreAudioJack = true;
        Logger.log("PAIRING", "Register receiver to listen for BOND_NONE", Logger.Level.DEBUG);
        // Registered before the SDK request so a BOND_NONE during pairing is caught. The listener
        // unregisters itself on cancel, and stop() unregisters it too.
        BluetoothBondReceiver.INSTANCE.register(bondListener);
        callSdkToPairViaAudioJack();
      } else if (((ReaderPairingHost) host).session.getCurrentReader() != null && bluetoothStatusHandler.registered) {
        if (((ReaderPairingHost) host).session.getCurrentReader() != null) {
          PairedReaderRegistry.INSTANCE.updateReader(((ReaderPairingHost) host).session.getCurrentReader(),
            ((ReaderPairingHost) host).readerManager.getReaderVersion());
        }
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connected);
      }

    }

    @Override public void onSigned(boolean transition) {
      Logger.log("PAIRING", "readerConnectionHandler.setupFailed", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        resetReaderState();
        Logger.log("PAIRING", "This shouldn't happen b/c we prevent setup during pairing", Logger.Level.DEBUG);
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connectable);
      }
    }

    @Override public void onDeviceReady(boolean transition) {
      Logger.log("c1", "readerConnectionHandler.detectionStarted", Logger.Level.DEBUG);
      if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
        // Consumed by the next non-transition onConnected, which exits audio-jack mode and shows
        // the invalid-reader result.
        invalidDialogPending = true;
      } else {
        setConnectionState(PairingController.this, ReaderConnectionState.Connecting);
      }
    }

  };

  /**
   * The connection state is handed to the view's setListener. The controller keeps no copy of it.
   */
  public static void setConnectionState(PairingController controller, ReaderConnectionState state) {
    Logger.log("c1", "setConnectionStateForCurrentBluetoothReader: " + state, Logger.Level.DEBUG);
    controller.view.setListener(state);
  }

  public final HeadsetPlugReceiver.HeadsetListener headsetListener = new HeadsetPlugReceiver.HeadsetListener() {

    @Override public void onHeadsetPlugged(boolean hasMicrophone) { }

    @Override public void onHeadsetUnplugged() {
      // The session flag suppresses this. Otherwise an unplug abandons audio-jack pairing, and the
      // listener unregisters itself so it runs once per registration.
      if (!((ReaderPairingHost) host).session.ignoreHeadsetUnplug) {
        view.showTimeout();
        view.showFailed();
        PairingSession session = ((ReaderPairingHost) host).session;
        session.lastName = null;

        session.exitAudioJackIgnoreMode();
        DeviceConfig readerManager = ((ReaderPairingHost) host).readerManager;
        readerManager.audioJackMode = false;
        readerManager.exitPairViaAudioJackMode();

        HeadsetPlugReceiver.INSTANCE.unregister(this);
      }
    }

  };

  /**
   * Handles audio-jack pairing events by the code in "DF39". "5051" pairs and persists the reader,
   * "5053" reports an unsupported reader, and "5052" reports failure. "5050" asks to confirm the
   * passkey. Any other code only closes progress.
   */
  public class AudioJackPairingHandler extends DialogCallback<String, String> {

    @Override public void onResponse(Map<String, String> extra) {
      // A missing key gives null. Null matches none of the codes below and falls through to the
      // unknown-code branch.
      String responseCode = extra.get("DF39");

      Logger.log("PAIRING", "RequestPairViaAudioJackPairingHandler.onResponse" + ":responseCode:" + responseCode, Logger.Level.DEBUG);

      // Build Reader from Response
      DeviceInfo reader = new DeviceInfo(
        ReaderModel.fromString(extra.get("CardReaderType")),
        ReaderCommType.fromString(extra.get("CardReaderCommunicationType")),
        extra.get("CardReaderName"),
        extra.get("CardReaderIdentifier"),
        "",
        ReaderConnectionState.Connectable);

      // The reader is built from the response before dispatch, even for codes that never use it.
      if ("5051".equals(responseCode)) {
        // Track completed event
        AnalyticsTracker.INSTANCE.logPairing(Boolean.TRUE);
        CommonUtils.logLatency("RP450 card reader AJ pairing completed");
        Logger.log("PAIRING", "ReaderPairingSucceeded " + reader.toString(), Logger.Level.DEBUG);

        // Clean up, update current reader, add to list
        ((ReaderPairingHost) host).session.exitAudioJackIgnoreMode();
        resetReaderState();
        ((ReaderPairingHost) host).session.setCurrentReader(reader);
        // Must follow setCurrentReader, because it reads the reader back from the session.
        // Reversing the two would persist the previous reader, or none.
        addCurrentReaderToPairedList(PairingController.this);
        reader.state = ReaderConnectionState.Connectable;
        reader.notifyListeners();

        // also query the reader version
        String readerVersion = ((ReaderPairingHost) host).readerManager.getReaderVersion();
        // update the paired reader info
        if (((ReaderPairingHost) host).session.getCurrentReader() != null) {
          PairedReaderRegistry.INSTANCE.updateReader(((ReaderPairingHost) host).session.getCurrentReader(), readerVersion);
        }

        // exit pair via audio jack mode
        view.finish();
        ((ReaderPairingHost) host).readerManager.exitPairViaAudioJackMode();

        // Show we did it
        view.showPermissionGranted();
        hidePairingUi(PairingController.this);
      } else if ("5053".equals(responseCode)) {
        // reader not supported
        Logger.log("PAIRING", "ReaderPairingNotSupported", Logger.Level.DEBUG);

        // Alert to invalid type
        ((ReaderPairingHost) host).session.exitAudioJackIgnoreMode();
        ((ReaderPairingHost) host).session.lastName = null;
        ((ReaderPairingHost) host).readerManager.exitPairViaAudioJackMode();

        view.finish();
        view.showConnecting();
      } else if ("5052".equals(responseCode)) {
        // pairing failed
        AnalyticsTracker.INSTANCE.logPairing(Boolean.FALSE);
        Logger.log("PAIRING", "ReaderPairingFailed", Logger.Level.DEBUG);

        ((ReaderPairingHost) host).readerManager.exitPairViaAudioJackMode();
        ((ReaderPairingHost) host).session.exitAudioJackIgnoreMode();
        ((ReaderPairingHost) host).session.lastName = null;

        ignorePasskeyPrompt = false;
        view.finish();
      } else if ("5050".equals(responseCode)) {
        if (!((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
          ((ReaderPairingHost) host).session.exitAudioJackIgnoreMode();
          view.finish();
          Logger.log("PAIRING", "ReaderPairingConfirmation but not in AJPairingMode, so do nothing", Logger.Level.DEBUG);
          return;
        }

        // Ends the discovery that callSdkToPairViaAudioJack started, once the reader asks for
        // confirmation.
        BluetoothScanner.INSTANCE.cancelDiscovery();

        // skip the passkey prompt when the bond was cancelled in the meantime
        if (ignorePasskeyPrompt) {
          ignorePasskeyPrompt = false;
        } else {
          final String readerPassKey = extra.get("CardReaderPairingPasskeyReader");

          Logger.log("PAIRING", "ReaderPairingConfirmation " + reader.toString(), Logger.Level.DEBUG);

          // Shown 500 ms later. showPasskeyConfirmation drops it if the view is no longer resumed
          // by then.
          MainThread.postDelayed(() -> showPasskeyConfirmation(readerPassKey), 500L);
        }

        // Registered again so the final status code for this pairing reaches this handler.
        Logger.log("PAIRING", "Re-register for RequestAudioJackPairing event to get status", Logger.Level.DEBUG);

        ((ReaderPairingHost) host).readerManager.registerForHplEvent(HplEvent.RequestAudioJackPairing, audioJackHandler);
      } else {
        view.finish();

        Logger.log("PAIRING", "*** unknown response code: " + responseCode, Logger.Level.DEBUG);
      }
    }

    public void showPasskeyConfirmation(String readerPassword) {
      if (!view.isResumed()) {
        return;
      }
      ((ReaderPairingHost) host).readerManager.audioJackMode = true;
      view.showMessage(readerPassword);
    }

  }

  /**
   * "5050" stops LED pairing events and lists the LED entries. Any other code leaves LED pairing
   * mode.
   */
  public class LedPairingHandler extends DialogCallback<String, String> {

    @Override public void onResponse(Map<String, String> extra) {
      String userCode = extra.get("DF39");
      if ("5050".equals(userCode)) {
        unregisterLedPairingHandlers();

        // removeNonLedEntries edits the map in place, so it must run before the values are copied.
        CommonUtils.removeNonLedEntries(extra);

        view.showDevices(new ArrayList<>(extra.values()));
      } else {
        ((ReaderPairingHost) host).session.lastName = null;
        ((ReaderPairingHost) host).readerManager.exitPairViaBluetoothLedMode();
      }
    }

  }

  /**
   * Listens for the end of a Bluetooth pairing. Almost every outcome stops listening and hides the
   * pairing UI.
   */
  public final class BluetoothStatusHandler implements StatusListener {

    public boolean registered;

    @Override public void onBusy(boolean transition) {
      hidePairingUi(PairingController.this);
    }

    @Override public void onTransactionResult(boolean success, String error, ReceiptOption sign, boolean test, String gift) {
      addCurrentReaderToPairedList(PairingController.this);
    }

    @Override public void onReady(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.deviceNotSupported", Logger.Level.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      hidePairingUi(PairingController.this);
    }

    @Override public void onWarning(boolean transition, String reason) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.connectionFailed", Logger.Level.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      AnalyticsTracker.INSTANCE.logPairing(Boolean.FALSE);
      hidePairingUi(PairingController.this);
    }

    @Override public void onConnected(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.notReady", Logger.Level.DEBUG);
      // A transition event only counts the pairing as successful. A non-transition event also
      // stops listening and closes the UI.
      if (!transition) {
        stopListeningForPairingViaBluetoothToComplete(PairingController.this);
        view.finish();
      }
      AnalyticsTracker.INSTANCE.logPairing(Boolean.TRUE);
      if (!transition) {
        hidePairingUi(PairingController.this);
      }
    }

    @Override public void onDisconnected(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.settingUp", Logger.Level.DEBUG);
      view.finish();
      hidePairingUi(PairingController.this);
    }

    @Override public void onSetup(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.deviceReady", Logger.Level.DEBUG);
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      ((ReaderPairingHost) host).readerManager.exitPairViaBluetoothMode();
      ((ReaderPairingHost) host).readerManager.exitPairViaBluetoothLedMode();
      hidePairingUi(PairingController.this);
    }

    @Override public void onSigned(boolean transition) {
      stopListeningForPairingViaBluetoothToComplete(PairingController.this);
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.setupFailed", Logger.Level.DEBUG);
      hidePairingUi(PairingController.this);
    }

    @Override public void onDeviceReady(boolean transition) {
      Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.detectionStarted", Logger.Level.DEBUG);
    }

  };

  public static void addCurrentReaderToPairedList(PairingController controller) {
    DeviceInfo deviceInfo = ((ReaderPairingHost) controller.host).session.getCurrentReader();
    Logger.log("c1", "addCurrentBluetoothReaderToPersistedPairedReaderList: " + deviceInfo, Logger.Level.DEBUG);
    // With no current reader nothing is stored or announced.
    if (deviceInfo != null) {
      PairedReaderRegistry registry = PairedReaderRegistry.INSTANCE;
      // Holding the registry lock keeps load, add, save and listener notification together for any
      // other code that locks the same object. Loading first makes the add land in the freshly
      // loaded list.
      synchronized (registry) {
        registry.load();
        registry.readers.add(deviceInfo);
        PairedDeviceStore.save(deviceInfo);
        List<PairedReaderRegistry.Listener> listeners = registry.listeners;
        if (listeners != null) {
          for (PairedReaderRegistry.Listener listener : listeners) {
            listener.onReaderAdded(deviceInfo);
          }
        }
      }
    }
  }

  // endregion

  // region Handle events from host

  public PairingController(ReaderEventMarker host) {
    this.host = host;
    audioJackHandler = new AudioJackPairingHandler();
    ledHandler = new LedPairingHandler();
  }

  @Override
  public void start() {
    if (ReaderFeatures.bluetoothAvailable) {
      view.showLocationHint();
    } else {
      view.hideLoading();
    }

    if (ReaderFeatures.bluetoothOn) {
      view.showReconnecting();
    } else {
      view.startScan();
    }

    if (ReaderFeatures.bluetoothPairing) {
      view.showSettings();
    } else {
      view.stopScan();
    }

    if (((ReaderPairingHost) host).alreadyConnecting) {
      view.showScanTimeout();
    } else {
      view.showScanStarted();
    }

    // Dialog callbacks are keyed by dialog tag, so each start() replaces the previous controller's
    // entries.
    ShownEventBus.INSTANCE.callbacks.put("DIALOG_ENABLE_BLUETOOTH", new BluetoothSettingsCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION", new PairingCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG", new ControllerCallbackAdapter(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_PERMISSION_REQUIRED_MICROPHONE_FOR_NEW_CONNECTION_DIALOG", new MicrophoneSettingsCallback(this));

    ShownEventBus.INSTANCE.callbacks.put("DIALOG_PERMISSION_REQUIRED_LOCATION_FOR_NEW_CONNECTION_DIALOG", new LocationSettingsListener(this));

    Logger.log("c1", "registerReaderConnectionHandler", Logger.Level.DEBUG);
    ((ReaderPairingHost) host).readerManager.registerHandler(readerStatusListener);

    // Setup Handlers
    ((ReaderPairingHost) host).readerManager.registerForHplEvent(HplEvent.RequestAudioJackPairing, audioJackHandler);
    ((ReaderPairingHost) host).readerManager.registerForHplEvent(HplEvent.ConfirmAudioJackPairing, audioJackHandler);

    ((ReaderPairingHost) host).readerManager.registerForHplEvent(HplEvent.RequestLedPairing, ledHandler);
    ((ReaderPairingHost) host).readerManager.registerForHplEvent(HplEvent.ConfirmLedPairing, ledHandler);

    // The headset is watched only while audio-jack pairing is already active.
    if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled()) {
      HeadsetPlugReceiver.INSTANCE.register(headsetListener);
    }

    Logger.log("c1",
      "onResume:" +
      "\nisInPairViaAudioJackMode: " + ((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled() +
      "\nisShowingSettingsRP450PairingDialogFragment: " + view.isScanning() +
      "\nisShowingRP450PairingConfirmationDialog: " + ((ReaderPairingHost) host).readerManager.audioJackMode,
      Logger.Level.DEBUG
    );

    // In audio-jack mode with neither the scan dialog nor the passkey confirmation showing, the
    // pairing UI is closed and the outcome shown. That is the timeout if onBondingCancelled set
    // ledPairingPending, otherwise no device.
    if (((ReaderPairingHost) host).readerManager.isAudioJackPairingEnabled() && !view.isScanning()
        && !((ReaderPairingHost) host).readerManager.audioJackMode) {
      view.finish();
      if (((ReaderDevice) ((ReaderPairingHost) host).readerManager.sdkDevice).ledPairingPending) {
        view.showTimeout();
      } else {
        view.showNoDevice();
      }
    } else if (((ReaderPairingHost) host).readerManager.isBluetoothLedPairingEnabled()) {
      view.showNoDevice();
    } else if (!((ReaderPairingHost) host).readerManager.isPairingActive()) {
      view.finish();

      Logger.log("c1", "   dismissProgress", Logger.Level.DEBUG);
    }

    // resume the step that was pending when the view was recreated
    PairingState.PermissionStep step = pendingStep;
    // restoreView may store whatever PairingState returns, including null.
    if (step != null) {
      // The cases match PermissionStep ordinals, not names. Reordering or inserting enum constants
      // changes which action gets replayed.
      switch (step.ordinal()) {
        case 1:
          pairWithAvailableReaderType();
          break;

        case 2:
          view.showDisconnected();
          break;

        case 3:
          checkLocationPermission();
          break;

        case 4:
          pairViaAudioJack();
          ((ReaderPairingHost) host).session.connectionMode = DialogRequirement.NONE;
          break;

        case 5:
          view.showError();
          break;

        case 6:
          checkMicrophonePermission();
          ((ReaderPairingHost) host).session.connectionMode = DialogRequirement.NONE;
          pendingStep = PairingState.PermissionStep.NONE;
          break;

        default:
          break;
      }

      // Cleared only after the switch, so a restored step is replayed once. While the switch runs,
      // pendingStep still holds the step, which stops checkLocationPermission and
      // checkMicrophonePermission from showing their prompts again.
      pendingStep = PairingState.PermissionStep.NONE;
    }
  }

  @Override
  public void stop() {
    Logger.log("c1", "unregisterReaderConnectionHandler", Logger.Level.DEBUG);
    ((ReaderPairingHost) host).readerManager.removeHandler(readerStatusListener);

    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_ENABLE_BLUETOOTH");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG");
    ShownEventBus.INSTANCE.callbacks.remove("DIALOG_PERMISSION_REQUIRED_MICROPHONE");

    // unregister headset listener
    HeadsetPlugReceiver.INSTANCE.unregister(headsetListener);

    // unregister bond listener
    BluetoothBondReceiver.INSTANCE.unregister(bondListener);

    // cleanup event handlers
    ((ReaderPairingHost) host).readerManager.unregisterForHplEvent(HplEvent.RequestAudioJackPairing);
    ((ReaderPairingHost) host).readerManager.unregisterForHplEvent(HplEvent.ConfirmAudioJackPairing);
    unregisterLedPairingHandlers();

    // remember to continue pairing on resume
    waitingToResume = bluetoothStatusHandler.registered;
  }

  /**
   * A null state keeps the current pendingStep.
   */
  @Override public void restoreView(PresenterView v, PresenterState state) {
    ReaderView readerView = (ReaderView) v;
    PairingState pairingState = (PairingState) state;
    view = readerView;
    readerView.attachPresenter(this);
    if (pairingState != null) {
      pendingStep = pairingState.getPendingStep();
    }
  }

  @Override public void attachView(PresenterView v) {
    (view = (ReaderView) v).attachPresenter(this);
  }

  // endregion

  // region Bluetooth Manager

  @Override public void onReaderReady() {
    // Only records the step. The next start() acts on it.
    pendingStep = PairingState.PermissionStep.AFTER_GRANTING_LOCATION_PERMISSION;
  }

  @Override public void onReaderMissing() {
    if (((BluetoothScanner) ((ReaderPairingHost) host).bluetooth).isBluetoothEnabled()) {
      checkLocationPermission();
    } else {
      view.showReadyState();
    }
  }

  @Override public void onReconnect() {
    pendingStep = PairingState.PermissionStep.AFTER_DENYING_LOCATION_PERMISSION;
  }

  @Override public void onMicrophonePermissionDenied() {
    pendingStep = PairingState.PermissionStep.AFTER_DENYING_MICROPHONE_PERMISSION;
  }

  @Override public void onMicrophonePermissionGranted() {
    pendingStep = PairingState.PermissionStep.AFTER_GRANTING_MICROPHONE_PERMISSION;
  }

  @Override
  public void onReaderStatus(DeviceInfo deviceInfo) {
    Logger.log("PAIRING", "requestToPair: " + deviceInfo.toString(), Logger.Level.DEBUG);
    if (!view.hasPermission() && !view.isBluetoothOn() && !view.isUsbSupported() && !view.isReady()) {
      view.showPairing();
    }
    // Delayed 250 ms and dropped if the view is no longer resumed by then.
    MainThread.postDelayed(() -> {
      if (view.isResumed()) {
        pairViaBluetooth(deviceInfo);
      }
    }, 250L);
  }

  @Override public void onStartConnect() {
    view.showConnectOptions();
  }

  @Override public void onStopConnect() {
    pairViaAudioJack();
  }

  @Override public void onSettingsOpened() {
    view.openSettings();
  }

  @Override public void onResumeConnect() {
    view.showEmpty();
  }

  @Override public void handleReaderEvent(ReaderModel readerModel) {
    MainThread.postDelayed(() -> requestToPair(readerModel), 250L);
  }

  @Override public PresenterState getState() {
    return new CallbackHolder(pendingStep);
  }

  public final void checkLocationPermission() {
    boolean locationPermission = ContextCompat.checkSelfPermission(((ReaderPairingHost) host).context,
      Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    if (locationPermission) {
      pairWithAvailableReaderType();
    } else if (pendingStep == PairingState.PermissionStep.NONE) {
      view.showResume();
    }
  }

  public final void checkMicrophonePermission() {
    boolean audioPermission = ContextCompat.checkSelfPermission(((ReaderPairingHost) host).context,
      Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    if (audioPermission) {
      pairViaAudioJack();
    } else if (pendingStep == PairingState.PermissionStep.NONE) {
      ((ReaderPairingHost) host).session.connectionMode = DialogRequirement.FRAGMENT;
      view.showCompleted();
    }
  }

  public final void resetReaderState() {
    ((ReaderPairingHost) host).session.resetConnectionState();
    view.refresh();
  }

  public final void pairWithAvailableReaderType() {
    List<ReaderModel> readerModels = ReaderFeatures.getAvailableReaders();
    // Exactly one available model pairs directly. Zero or several show the busy view instead.
    if (readerModels.size() == 1) {
      ((ReaderPairingHost) host).session.finishConnecting();

      final ReaderModel readerModel = readerModels.get(0);
      // Delayed 250 ms. requestToPair does nothing unless the view is still resumed at that point.
      MainThread.postDelayed(() -> requestToPair(readerModel), 250L);
    } else {
      view.showBusy();
    }
  }

  /**
   * Does nothing while the view is not resumed. Models not listed below still enter Bluetooth
   * pairing mode, but with no view change.
   */
  public void requestToPair(ReaderModel readerModel) {
    if (view.isResumed()) {
      Logger.debugWithTag("PAIRING", "requestToPair: " + readerModel);
      ((ReaderPairingHost) host).setReaderModel(readerModel);
      if (readerModel == ReaderModel.RP450c) {
        if (((ReaderPairingHost) host).isHeadsetPlugged()) {
          view.showIdle();
        } else {
          view.showUsbPermission();
        }
      } else if (readerModel == ReaderModel.MOBY5500) {
        ((ReaderPairingHost) host).readerManager.enterPairViaBluetoothLedMode();
        view.showPermissionDenied();
      } else {
        ((ReaderPairingHost) host).readerManager.enterPairViaBluetoothMode();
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

  public void clearReaderState() {
    ((ReaderPairingHost) host).session.exitAudioJackIgnoreMode();
  }

  /**
   * The current reader is set both before and after the reader listeners are notified. The status
   * handler is registered before the reader is activated, so its callbacks cover the whole
   * attempt.
   */
  public final void pairViaBluetooth(final DeviceInfo reader) {
    Logger.log("PAIRING", "pairViaBluetooth", Logger.Level.DEBUG);

    view.showWarning();
    view.showNoDevice();

    ((ReaderPairingHost) host).session.setCurrentReader(reader);

    startListeningForPairingViaBluetoothToComplete();
    CommonUtils.logLatency("Bluetooth pairing in progress");

    Logger.log("c1", "activateReader", Logger.Level.DEBUG);

    ((ReaderPairingHost) host).session.enterReaderDetectionMode();
    Logger.log("c1", "refreshUiBeforeActivatingReader", Logger.Level.DEBUG);
    resetReaderState();

    reader.state = ReaderConnectionState.Connecting;
    reader.notifyListeners();

    ((ReaderPairingHost) host).session.setCurrentReader(reader);

    ((ReaderPairingHost) host).readerManager.setDeviceType(
      ((ReaderPairingHost) host).context.getApplicationContext(), reader.provider, null);
    view.hideWarning();

    CommonUtils.logLatency(String.format("Activate reader with device type::%s and communication type::%s",
      reader.provider, reader.region));

    ((ReaderPairingHost) host).session.enterReaderDetectionMode();

    // Providers that pair by LED sequence go through an LED pairing request, with the reader kept
    // on readerManager. All others go through setFirmwareUpdateListener.
    if (PairingMethod.LedSequence.equals(DeviceConfig.mapPairingMethod(reader.provider))) {
      DeviceConfig readerManager = ((ReaderPairingHost) host).readerManager;
      readerManager.ledPairingReader = reader;
      ReaderDevice device = (ReaderDevice) readerManager.sdkDevice;
      device.requestLedPairing(new DeviceConfig.LedPairingRequestCallback(readerManager, HplEvent.RequestLedPairing), reader);
    } else {
      ((ReaderPairingHost) host).readerManager.setFirmwareUpdateListener(reader);
    }
  }

  public final void pairViaAudioJack() {
    ((ReaderPairingHost) host).readerManager.enterPairViaAudioJackMode();
    ((ReaderPairingHost) host).session.finishConnecting();
    resetReaderState();
    view.showNoDevice();
    // Watching the headset here means an unplug during pairing aborts it, unless the session says
    // to ignore unplugs.
    HeadsetPlugReceiver.INSTANCE.register(headsetListener);
    ReaderPairingHost pairingHost = (ReaderPairingHost) host;
    Logger.log("PAIRING", "useAudioJackAddmWithSingleRP450c", Logger.Level.DEBUG);
    CommonUtils.logLatency("Pairing: release reader");
    // startAudioJackPairing runs only once the reader has been released. Audio-jack mode is
    // entered before the release.
    pairingHost.readerManager.releaseReader(() -> pairingHost.startAudioJackPairing());
  }

  public final void unregisterLedPairingHandlers() {
    ((ReaderPairingHost) host).readerManager.unregisterForHplEvent(HplEvent.RequestLedPairing);
    ((ReaderPairingHost) host).readerManager.unregisterForHplEvent(HplEvent.ConfirmLedPairing);
  }

  /**
   * Calls the SDK to pair to reader over AJ mode
   */
  private void callSdkToPairViaAudioJack() {
    Logger.log("PAIRING", "callSdkToPairViaAudioJack", Logger.Level.DEBUG);
    BluetoothScanner.INSTANCE.startDiscovery();
    CommonUtils.logLatency("RP450 card reader AJ pairing started");
    DeviceConfig readerManager = ((ReaderPairingHost) host).readerManager;
    ReaderDevice device = (ReaderDevice) readerManager.sdkDevice;
    DeviceConfig.PairingRequestCallback callback =
      new DeviceConfig.PairingRequestCallback(readerManager, HplEvent.RequestAudioJackPairing);
    Logger.log("PAIRING", "requestAudioJackPairing", Logger.Level.DEBUG);
    // When the device is not connected, no request is sent, and the discovery started above keeps
    // running.
    if (device.isConnected()) {
      ReaderDevice.PairingRequest request = device.pairingRequest;
      request.callback = callback;
      device.readerSdk.requestPairing(request);
    } else {
      Logger.log("PAIRING", "    ignored since not connected to device", Logger.Level.DEBUG);
    }
  }

  public static void stopListeningForPairingViaBluetoothToComplete(PairingController controller) {
    Logger.log("PAIRING", "stopListeningForPairingViaBluetoothToComplete", Logger.Level.DEBUG);
    BluetoothStatusHandler statusHandler = controller.bluetoothStatusHandler;
    Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.unregister", Logger.Level.DEBUG);
    // registered mirrors whether the handler is attached to readerManager. stop() copies it into
    // waitingToResume.
    statusHandler.registered = false;
    ((ReaderPairingHost) controller.host).readerManager.removeHandler(statusHandler);
    controller.view.finish();
    // Deferred 2 s and not tied to the view lifecycle, so it also runs if the controller was
    // stopped in the meantime.
    MainThread.postDelayed(() -> controller.clearReaderState(), 2000L);
  }

  public static void hidePairingUi(PairingController controller) {
    controller.view.showCancelled();
    controller.view.showSuccess();
  }

  private void startListeningForPairingViaBluetoothToComplete() {
    Logger.log("PAIRING", "startListeningForPairingViaBluetoothToComplete", Logger.Level.DEBUG);
    Logger.log("PAIRING", "PairViaBluetoothReaderStatusHandler.register", Logger.Level.DEBUG);
    bluetoothStatusHandler.registered = true;
    ((ReaderPairingHost) host).readerManager.registerHandler(bluetoothStatusHandler);
  }

  // endregion
}
