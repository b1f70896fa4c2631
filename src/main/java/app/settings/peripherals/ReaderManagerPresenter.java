/*
 * Keeps the settings list of readers and connects the one the user picks. start registers
 * listeners for Bluetooth on/off, paired-reader changes and discovery state. It creates one
 * DiscoveryReceiver and stores it in the shared context, then shows the first list; stop undoes
 * each of these. Each rebuild lists paired readers, then the setup reader, then the detected
 * reader, and showReaders carries over the states of readers already shown. selectReaderAt skips
 * the connected reader, only names an unavailable one, and hands off to the view when the model
 * matches the connected one. Otherwise it marks the choice connecting and connects, releasing the
 * current reader first if the device manager is ready.
 */
package app.settings.peripherals;

import android.content.Context;
import android.media.AudioManager;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.BluetoothBondReceiver;
import app.device.BluetoothScanner;
import app.device.DiscoveryReceiver;
import app.device.PairedReaderRegistry;
import app.device.RemoteDevice;
import app.device.UsbReaderHelper;
import app.reader.ui.BluetoothReaderState;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the list of readers shown in the reader settings.
 */
public final class ReaderManagerPresenter implements ReaderSettingsView {
  /**
   * Cast to ReaderSetupContext at every use.
   */
  public Placeholder context;
  public ReaderSettingsPresenter view;
  public final List<String> pairedNames = new ArrayList<>();
  public final List<DeviceInfo> pairedReaders = new ArrayList<>();
  /**
   * The list last passed to showReaders; selectReaderAt positions index into it.
   */
  public List<DeviceInfo> readers = new ArrayList<>();
  /**
   * Re-read from the registry at construction and on each paired add or remove.
   */
  public List<DeviceInfo> availableReaders;
  /**
   * Passed to the DiscoveryReceiver that start creates.
   */
  public final DiscoveryReceiver.DiscoveryListener receiverListener = new ManagerDiscoveryCallback(this);

  public BluetoothBondReceiver.Listener bluetoothListener = new BluetoothBondReceiver.Listener() {
    @Override public void onDeviceBonded(RemoteDevice device) {}

    @Override public void onBluetoothEnabled() {
      // Sets every paired reader to Connectable, notifying each, before the view call.
      applyAvailability(ReaderManagerPresenter.this, true);
      view.showReaderError();
    }

    @Override
    public boolean isActive() {
      return false;
    }

    @Override public void onBluetoothDisabled() {
      // Sets every paired reader to BluetoothRequired, notifying each, before the view call.
      applyAvailability(ReaderManagerPresenter.this, false);
      view.showReaderError();
    }

    @Override public void onBondingCancelled() {
    }
  };

  /** One listener object for the readers, so that removeListener finds the one addListener added. */
  public final DeviceInfo.StateListener readerStateListener = () -> view.showReaderError();

  /** Keeps the list in step with the paired readers. */
  public PairedReaderRegistry.PairedReaderListener readerListener = new PairedReaderRegistry.PairedReaderListener() {
    @Override
    public void onReaderRemoved(DeviceInfo reader) {
      // Removes the same instance that onReaderAdded and start added.
      reader.removeListener(readerStateListener);
      // A fresh list goes through showReaders so it can carry over the states of readers still
      // present.
      List<DeviceInfo> newList = buildReaderList();
      showReaders(newList);
      // Read after the list is shown, so it reflects the removal.
      availableReaders = ((ReaderSetupContext) context).readerRegistry.getPairedReaders();
    }

    @Override
    public void onReaderAdded(DeviceInfo reader) {
      reader.addListener(readerStateListener);
      List<DeviceInfo> newList = buildReaderList();
      showReaders(newList);
      availableReaders = ((ReaderSetupContext) context).readerRegistry.getPairedReaders();
    }

    @Override
    public void onReadersChanged() {
      view.showReaderError();
    }
  };

  /**
   * Monitors state changes within the connection logic.
   */
  public BluetoothReaderState.ReaderStateListener connectionListener = new BluetoothReaderState.ReaderStateListener() {
    @Override public void onCurrentReaderChanged(DeviceInfo reader) {
      // Rebuilt so the new current reader's place and state are shown.
      List<DeviceInfo> newList = buildReaderList();
      showReaders(newList);
    }

    @Override public void onDiscoveryStarted() {
      // The setup and detected readers gain the state listener before the list is rebuilt with
      // them.
      attachReaderListeners();
      List<DeviceInfo> newList = buildReaderList();
      showReaders(newList);
    }

    @Override public void onDiscoveryStopped() {
      // Listeners come off the setup and detected readers before the rebuilt list is shown.
      detachReaderListeners();
      List<DeviceInfo> newList = buildReaderList();
      showReaders(newList);
    }
  };

  public ReaderManagerPresenter(Placeholder context) {
    this.context = context;
    // Fills availableReaders before start ever runs.
    availableReaders = ((ReaderSetupContext) context).readerRegistry.getPairedReaders();
  }

  public static void applyAvailability(ReaderManagerPresenter manager, boolean available) {
    for (DeviceInfo reader : ((ReaderSetupContext) manager.context).readerRegistry.getPairedReaders()) {
      // Example: available false turns each paired reader to BluetoothRequired and notifies its
      // listeners.
      reader.state = available ? ReaderConnectionState.Connectable : ReaderConnectionState.BluetoothRequired;
      reader.notifyListeners();
    }
  }

  @Override public void requestReaderRefresh() {
    view.showEmptyState();
  }

  @Override public void showNoReaders() {
    view.hideLoading();
  }

  @Override public void selectReaderAt(int position) {
    final ReaderConnectionState connecting = ReaderConnectionState.Connecting;
    // position must be in range of the shown list, or get throws.
    final DeviceInfo selected = readers.get(position);
    // Selecting the reader that is already connected does nothing.
    if (DeviceInfo.isConnectedTo(((ReaderSetupContext) context).reader.connectedReader, selected)) {
      return;
    }

    ((ReaderSetupContext) context).reader.finishConnecting();
    // finishConnecting has already run; an Unavailable reader then only has its label shown.
    if (selected.state == ReaderConnectionState.Unavailable) {
      view.showReaderName(selected.label);
      return;
    }

    final String selectedType = selected.model;
    final DeviceInfo connected = ((ReaderSetupContext) context).reader.connectedReader;
    final String connectedType = connected != null ? connected.model : null;
    // False when either model is null; a selected model with nothing connected never matches.
    final boolean typeMatches = selectedType != null && selectedType.equals(connectedType);

    // Same model as the connected reader: the view takes over without any release or reconnect.
    if (typeMatches) {
      view.onReaderSelected();
    } else {
      // Resets others first, so the selected reader is the only one left Connecting.
      for (DeviceInfo reader : readers) {
        // Only one reader may be shown as connecting at a time.
        if (connecting == reader.state || ReaderConnectionState.SettingUp == reader.state) {
          reader.state = ReaderConnectionState.Connectable;
          reader.notifyListeners();
        }
      }

      // The view state is set before the reader becomes current, so listeners see Connecting
      // first.
      selected.state = connecting;
      selected.notifyListeners();
      ((ReaderSetupContext) context).reader.setCurrentReader(selected);

      view.showReaderError();

      CommonUtils.logLatency("New reader selected from paired readers list");
      // A ready device manager is released first and connectAfterRelease runs in its callback; if
      // it is not ready, connection starts at once.
      if (((ReaderSetupContext) context).deviceManager.isReady()) {
        CommonUtils.logLatency(String.format(
            "Release current reader with device type::%s and communication type::%s", selected.provider,
            selected.region));
        ((ReaderSetupContext) context).deviceManager.releaseReader(() -> connectAfterRelease(selected));
      } else {
        connectManually(selected);
      }
    }
  }

  /** Connects to the given reader once the current one has been released. */
  public void connectAfterRelease(DeviceInfo reader) {
    ((ReaderSetupContext) context).reader.setConnectedReader(null);
    // The connected reader was cleared just above, so the new one starts from no connected reader.
    connectManually(reader);
  }

  public final void connectManually(final DeviceInfo reader) {
    CommonUtils.logLatency(String.format(
        "Attempt manual connection to reader with device type::%s and communication type::%s",
        reader.provider, reader.region));
    // Clears the view's readers and leaves detection mode before the reader is marked Connecting.
    this.view.clearReaders();
    ((ReaderSetupContext) context).reader.exitReaderDetectionMode();
    reader.state = ReaderConnectionState.Connecting;
    reader.notifyListeners();
    // Branches on the comm type; a type other than Bluetooth, Usb or AudioJack only gets the state
    // change above.
    if (reader.region == ReaderCommType.Bluetooth) {
      ((ReaderSetupContext) context).reader.setCurrentReader(reader);
      ((ReaderSetupContext) context).deviceManager.setDeviceType(
        ((ReaderSetupContext) context).context.getApplicationContext(), reader.provider, null);
      // The Bluetooth path sets the current reader and device type, then shows connected,
      // re-enters detection mode and sets the firmware update listener.
      view.showConnected();
      ((ReaderSetupContext) context).reader.enterReaderDetectionMode();
      ((ReaderSetupContext) context).deviceManager.setFirmwareUpdateListener(reader);
    } else if (reader.region == ReaderCommType.Usb) {
      UsbReaderHelper.INSTANCE.connect(((ReaderSetupContext) context).context, ((ReaderSetupContext) context).reader);
    } else if (reader.region == ReaderCommType.AudioJack) {
      CommonUtils.initReader(((ReaderSetupContext) context).deviceManager, ((ReaderSetupContext) context).reader,
              ((ReaderSetupContext) context).context);
    }
  }

  public final void showReaders(List<DeviceInfo> readers) {
    // An empty list only calls onViewPaused; this.readers keeps the previous list.
    if (readers.isEmpty()) {
      view.onViewPaused();
    } else {
      // Carry over the states of readers that are already shown.
      for (DeviceInfo newReader : readers) {
        // The first equal old reader wins. Example: old [A Connecting], new [A' equal to A, B]
        // gives A' Connecting while B keeps its own state.
        for (DeviceInfo oldReader : this.readers) {
          if (newReader.equals(oldReader)) {
            newReader.state = oldReader.state;
            newReader.notifyListeners();
            break;
          }
        }
      }
      // Replaced only after states are copied, since the loop reads the old list.
      this.readers = readers;
      view.showReaders(readers);

      view.onViewResumed();
    }
  }

  /**
   * Constructs a list of readers to render in the UI.
   */
  public final List<DeviceInfo> buildReaderList() {
    // A new list is built each time, so showReaders can compare it with this.readers.
    // Order: paired readers, then the setup reader, then the detected reader.
    final List<DeviceInfo> readers = new ArrayList<>();

    // Paired readers first.
    readers.addAll(((ReaderSetupContext) context).readerRegistry.getPairedReaders());

    // The setup reader follows all paired readers; the detected reader goes last.
    final DeviceInfo setupReader = ((ReaderSetupContext) context).reader.setupReader;
    if (setupReader != null) {
      readers.add(setupReader);
    }

    final DeviceInfo detectedReader = ((ReaderSetupContext) context).reader.detectedReader;
    if (detectedReader != null) {
      readers.add(detectedReader);
    }

    return readers;
  }

  @Override public void start() {
    // Listeners are registered before the first list is built, so changes during start are
    // delivered.
    view.showConnecting();
    attachReaderListeners();

    // Set an initial state if Bluetooth is disabled.
    final List<DeviceInfo> pairedReaders = ((ReaderSetupContext) context).readerRegistry.getPairedReaders();
    final boolean bluetoothEnabled = BluetoothScanner.INSTANCE.isEnabled();

    // Each paired reader gets the listener; if Bluetooth is off, each is also set to
    // BluetoothRequired at once.
    for (DeviceInfo reader : pairedReaders) {
      reader.addListener(readerStateListener);

      if (!bluetoothEnabled) {
        reader.state = ReaderConnectionState.BluetoothRequired;
        reader.notifyListeners();
      }
    }

    // Registers for changing Bluetooth status.
    BluetoothBondReceiver.INSTANCE.register(bluetoothListener);

    // Registers for changing paired readers.
    ((ReaderSetupContext) context).readerRegistry.register(readerListener);

    // Registers for changing discovery status and unpaired readers.
    ((ReaderSetupContext) context).reader.register(connectionListener);

    final ReaderSetupContext setup = (ReaderSetupContext) context;
    // Made only when the shared context holds none; stop clears it, so a later start makes a new
    // one.
    if (setup.headsetReceiver == null) {
      final DiscoveryReceiver receiver = new DiscoveryReceiver();
      setup.headsetReceiver = receiver;
      receiver.start(setup.context, receiverListener);
    }

    // Sets the currently-known configuration of readers.
    List<DeviceInfo> newList = buildReaderList();
    showReaders(newList);

    // With no wired headset on, a reader disconnect is reported with null.
    boolean connected = ((AudioManager) ((ReaderSetupContext) context).context.getSystemService(Context.AUDIO_SERVICE))
        .isWiredHeadsetOn();
    if (!connected) {
      ((ReaderSetupContext) context).reader.onReaderDisconnected(null);
    }

    // The auto-connect flag picks which header and prompts the view shows.
    if (((ReaderSetupContext) context).autoConnect) {
      view.showReaderCount(R.string.settings_managereaders_listheader_connectareader);
      view.onDisconnectClicked();
      view.onRetryClicked();
    } else {
      view.showRetryPrompt();
      view.onRefreshRequested();
    }

    view.showLoading();
  }

  @Override public void stop() {
    // Unregister for listener changes.
    final ReaderSetupContext setup = (ReaderSetupContext) context;
    // Undoes start: receiver first, then the connection, registry and Bluetooth listeners, then
    // the per-reader listeners.
    final DiscoveryReceiver receiver = setup.headsetReceiver;
    if (receiver != null) {
      receiver.stop(setup.context);
      setup.headsetReceiver = null;
    }
    ((ReaderSetupContext) context).reader.unregister(connectionListener);
    ((ReaderSetupContext) context).readerRegistry.unregister(readerListener);
    BluetoothBondReceiver.INSTANCE.unregister(bluetoothListener);
    // Removes the listener from the readers the registry holds now.
    for (DeviceInfo reader : ((ReaderSetupContext) context).readerRegistry.getPairedReaders()) {
      reader.removeListener(readerStateListener);
    }
    detachReaderListeners();
  }

  /**
   * Attach reader listeners associated with the general discovery process to the display
   * view.
   */
  public final void attachReaderListeners() {
    // Either reader may be null; each one present gets the shared state listener.
    final DeviceInfo detectedReader = ((ReaderSetupContext) context).reader.detectedReader;
    if (detectedReader != null) {
      detectedReader.addListener(readerStateListener);
    }
    final DeviceInfo setupReader = ((ReaderSetupContext) context).reader.setupReader;
    if (setupReader != null) {
      setupReader.addListener(readerStateListener);
    }
  }

  /**
   * Detach reader listeners associated with the discovery process to the display view.
   */
  public final void detachReaderListeners() {
    // Mirrors attachReaderListeners, removing the same listener instance.
    final DeviceInfo detectedReader = ((ReaderSetupContext) context).reader.detectedReader;
    if (detectedReader != null) {
      detectedReader.removeListener(readerStateListener);
    }

    final DeviceInfo setupReader = ((ReaderSetupContext) context).reader.setupReader;
    if (setupReader != null) {
      setupReader.removeListener(readerStateListener);
    }
  }

  @Override public void attachView(ReaderSettingsPresenter view) {
    this.view = view;
    this.view.attachPresenter(this);
  }

  /** Hands the discovery receiver the presenter whose reader lists it fills. */
  public static final class ManagerDiscoveryCallback implements DiscoveryReceiver.DiscoveryListener {
    /**
     * The presenter this callback belongs to.
     */
    public final ReaderManagerPresenter controller;

    public ManagerDiscoveryCallback(ReaderManagerPresenter controller) {
      this.controller = controller;
    }
  }
}
