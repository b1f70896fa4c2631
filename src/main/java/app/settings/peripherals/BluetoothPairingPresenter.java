/*
 * Presenter contract for picking a reader type, linked to the presenter that pairs.
 */
package app.settings.peripherals;

import app.reader.ui.ViewPresenter;
import app.roam.types.ReaderModel;

public interface BluetoothPairingPresenter extends ViewPresenter<BluetoothPairingView> {
  void attachPairingPresenter(ReaderPresenter2 presenter);

  void setReaderType(ReaderModel item);
}
