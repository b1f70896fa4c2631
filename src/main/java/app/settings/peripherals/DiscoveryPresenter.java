/*
 * Presenter contract for the Bluetooth scan list: pair by list position, plus view lifecycle
 * hooks.
 */
package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

public interface DiscoveryPresenter extends ViewPresenter<DiscoveryView> {
  void attachPairingPresenter(ReaderPresenter2 presenter);

  void pairReader(int position);

  void onHidden();

  void onDestroyView();
}
