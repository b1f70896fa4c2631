/*
 * Scans over Bluetooth for readers of the type the view selects and keeps the displayed list in
 * step with what the scan reports. Each reported reader whose label matches no known reader is
 * recorded as seen and appended to the displayed list if it is new. When a scan pass ends, the
 * scan is stopped, readers not seen in that pass are pruned, the seen list is cleared and a new
 * pass starts, so readers that leave range drop off. start scans at once if the device already has
 * the selected type. Otherwise it releases the reader and scans from reconnectAfterRelease.
 * pairReader hands the chosen reader to the pairing presenter.
 */
package app.settings.peripherals;

import app.common.util.CommonUtils;
import app.device.BluetoothScanReceiver;
import app.device.BluetoothScanner;
import app.device.ReaderRegistry;
import app.money.imaging.Logger;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReaderDiscoveryPresenter implements DiscoveryPresenter {
  private static final String TAG = "s0";
  public DiscoveryView view;
  /**
   * Cast to DiscoveryContext at every use.
   */
  public final ReaderMarker context;
  public ReaderPresenter2 pairingPresenter;
  /**
   * The list shown to the user: discovery order, no two entries equal; pairReader indexes into it.
   */
  public final List<DeviceInfo> discoveredReaders;
  /**
   * Readers reported during the current pass, duplicates allowed; cleared after each prune.
   */
  public final List<DeviceInfo> seenReaders;
  /**
   * Set in start; onReaderDiscovered reads it, so start must come before any scan callback.
   */
  public List<DeviceInfo> knownReaders;
  public final BluetoothScanReceiver.Listener scanListener = new BluetoothScanReceiver.Listener() {
    @Override public void onDiscoveryFinished() {
      onReaderDiscoveryComplete();
    }

    @Override public void onReaderDiscovered(DeviceInfo reader) {
      ReaderDiscoveryPresenter.this.onReaderDiscovered(reader);
    }
  };

  public ReaderDiscoveryPresenter(ReaderMarker context) {
    this.context = context;
    this.discoveredReaders = new ArrayList<>();
    this.seenReaders = new ArrayList<>();
  }

  private void onReaderDiscovered(DeviceInfo reader) {
    Logger.log(TAG, "    discovered: " + reader.toString(), Logger.LogLevel.DEBUG);
    // Match is by label only, and the discovered label must be non-null or equals throws.
    if (!knownReaders.isEmpty()) {
      String discovered = reader.label;

      for (DeviceInfo paired : knownReaders) {
        if (discovered.equals(paired.label)) {
          return; // Ignore paired readers
        }
      }
    }

    // Recorded before the duplicate check, so a reader already on display counts as seen and
    // survives the next prune.
    seenReaders.add(reader);

    if (!discoveredReaders.contains(reader)) {
      Logger.log(TAG, "    added:      " + reader.toString(), Logger.LogLevel.DEBUG);
      discoveredReaders.add(reader);
      view.showDiscoveredReaders(discoveredReaders);
    }
  }

  private void pruneDisplayedReadersList() {
    boolean changed = false;
    Logger.log(TAG, "pruneDisplayedReadersList", Logger.LogLevel.DEBUG);
    // Removal goes through the iterator so the loop does not hit a
    // ConcurrentModificationException.
    for (Iterator<DeviceInfo> i = discoveredReaders.iterator(); i.hasNext();) {
      DeviceInfo reader = i.next();
      Logger.log(TAG, "    leave: " + reader.toString(), Logger.LogLevel.DEBUG);
      if (!seenReaders.contains(reader)) {
        Logger.log(TAG, "    prune: " + reader.toString(), Logger.LogLevel.DEBUG);
        i.remove();
        changed = true;
      }
    }

    // Example: displayed [A, B] and seen [A] removes B and refreshes once; if both were seen,
    // nothing is redrawn.
    if (changed) {
      view.showDiscoveredReaders(discoveredReaders);
    }
  }

  public final void startDiscovery() {
    Logger.log(TAG, "startDiscovery", Logger.LogLevel.DEBUG);
    view.showScanning();
    final ReaderModel type = view.readerType();
    final DiscoveryContext discovery = (DiscoveryContext) context;
    boolean started = false;
    // A scan that is already running is not restarted.
    if (discovery.scanner == null) {
      final BluetoothScanReceiver scanner = new BluetoothScanReceiver();
      discovery.scanner = scanner;
      started = scanner.start(discovery.context, BluetoothScanner.INSTANCE, type,
        ReaderRegistry.bluetoothPrefixes(type), scanListener);
      if (!started) {
        // Clearing the field lets a later startDiscovery try again with a fresh scanner.
        discovery.scanner = null;
      }
    }
    if (!started) {
      Logger.log(TAG, "    failed!", Logger.LogLevel.DEBUG);
    }
  }

  public final void stopDiscovery() {
    Logger.log(TAG, "stopDiscovery", Logger.LogLevel.DEBUG);
    final DiscoveryContext discovery = (DiscoveryContext) context;
    boolean stopped = false;
    if (discovery.scanner != null) {
      discovery.scanner.stop();
      discovery.scanner = null;
      stopped = true;
    }
    if (!stopped) {
      Logger.log(TAG, "    failed!", Logger.LogLevel.DEBUG);
    }

    // Runs whether or not a scanner was stopped.
    view.showStopped();
  }

  private void onReaderDiscoveryComplete() {
    Logger.log(TAG, "onReaderDiscoveryComplete, restartDiscovery", Logger.LogLevel.DEBUG);
    // Stopping first drops the finished scanner, because startDiscovery does nothing while one is
    // set; pruning must come before seen is cleared.
    stopDiscovery();
    pruneDisplayedReadersList();
    seenReaders.clear();
    startDiscovery();
  }

  @Override
  public void pairReader(int position) {
    final DiscoveryContext discovery = (DiscoveryContext) context;
    // Ends any connection in progress and clears the auto-connect reader before handing over.
    discovery.readerSettings.finishConnecting();
    discovery.readerSettings.setAutoConnectReader(null);

    if (pairingPresenter != null) {
      // position must be in range of discoveredReaders, or get throws.
      pairingPresenter.onReaderStatus(discoveredReaders.get(position));
    } else {
      Logger.log(TAG, "missing presenter to perform pairing!", Logger.LogLevel.DEBUG);
    }

    // The view is closed even when no pairing presenter was attached.
    view.dismissView();
  }

  @Override public void start() {
    final DiscoveryContext discovery = (DiscoveryContext) context;
    // Readers that are already known are left out of the discovered list.
    knownReaders = discovery.readers;

    // Scan right away if the device is already set up for the selected reader type.
    final ReaderModel selectedType = view.readerType();
    final ReaderModel currentType = discovery.readerApi.getDeviceType();
    // selectedType must be non-null for equals.
    final boolean useDeviceAsIs = selectedType.equals(currentType);
    if (useDeviceAsIs) {
      startDiscovery();
    } else {
      discovery.readerSettings.exitReaderDetectionMode();
      CommonUtils.logLatency("Exit reader detection or setup mode, release reader");
      // Scanning resumes from reconnectAfterRelease once the release callback fires.
      discovery.readerApi.releaseReader(this::reconnectAfterRelease);
    }
  }

  @Override public void attachView(DiscoveryView presenter) {
    this.view = presenter;
    this.view.attachPresenter(this);
  }

  @Override public void stop() {
    stopDiscovery();
    // The displayed list is emptied so the next start begins with none shown.
    discoveredReaders.clear();
  }

  @Override public void attachPairingPresenter(ReaderPresenter2 presenter) {
    this.pairingPresenter = presenter;
  }

  @Override public void onHidden() {
    resetView();
  }

  @Override public void onDestroyView() {
    resetView();
    view.dismissView();
  }

  public final void resetView() {
    view.showReleasing();
    ((DiscoveryContext) context).readerSettings.exitAudioJackIgnoreMode();
    ((DiscoveryContext) context).readerApi.exitPairViaBluetoothMode();
  }

  public void reconnectAfterRelease() {
    final DiscoveryContext discovery = (DiscoveryContext) context;
    // The connected reader is cleared before the device type changes.
    discovery.readerSettings.setConnectedReader(null);

    ReaderModel selectedType = view.readerType();
    discovery.readerApi.setDeviceType(discovery.context.getApplicationContext(), selectedType, null);

    // If the view is no longer resumed, no scan starts here.
    if (view.isResumed()) {
      startDiscovery();
    }
  }
}
