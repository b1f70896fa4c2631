/*
 * Holds what ReaderDiscoveryPresenter needs for a Bluetooth scan: app context, device config,
 * reader state and the list of known readers. All fields but scanner are fixed at construction.
 */
package app.settings.peripherals;

import android.content.Context;

import app.device.BluetoothScanReceiver;
import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;
import app.roam.model.DeviceInfo;

import java.util.List;

public final class DiscoveryContext implements ReaderMarker {
  public final Context context;
  public final DeviceConfig readerApi;
  public final BluetoothReaderState readerSettings;
  public final List<DeviceInfo> readers;
  /**
   * Set by startDiscovery when a scan starts; cleared on a failed start or in stopDiscovery.
   */
  public BluetoothScanReceiver scanner;

  public DiscoveryContext(Context context, DeviceConfig readerApi, List<DeviceInfo> readers, BluetoothReaderState readerSettings) {
    this.context = context;
    this.readerApi = readerApi;
    this.readers = readers;
    this.readerSettings = readerSettings;
  }
}
