/*
 * View contract for the reader-type dialog, which the presenter can close.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterView;

public interface BluetoothPairingView extends PresenterView<BluetoothPairingPresenter> {

  void dismissView();
}
