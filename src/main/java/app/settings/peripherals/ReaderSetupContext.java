/*
 * Shared state for ReaderManagerPresenter: app context, Bluetooth reader state, device manager,
 * paired-reader registry and the auto-connect flag, all fixed at construction.
 */
package app.settings.peripherals;

import android.content.Context;

import app.device.DiscoveryReceiver;
import app.device.PairedReaderRegistry;
import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;

public final class ReaderSetupContext implements Placeholder {
  public final Context context;
  public final BluetoothReaderState reader;
  public final DeviceConfig deviceManager;
  public final boolean autoConnect;
  public final PairedReaderRegistry readerRegistry;
  /**
   * The one mutable field: the presenter's start sets it if it is null, and stop clears it.
   */
  public DiscoveryReceiver headsetReceiver;

  public ReaderSetupContext(Context context, BluetoothReaderState reader, DeviceConfig deviceManager,
    PairedReaderRegistry storage, boolean autoConnect) {
    this.context = context;
    this.reader = reader;
    this.deviceManager = deviceManager;
    // The storage argument becomes readerRegistry.
    this.readerRegistry = storage;
    this.autoConnect = autoConnect;
  }
}
