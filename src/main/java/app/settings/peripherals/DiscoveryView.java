/*
 * View contract for the scan list: shows scan state and results, reports the chosen reader type
 * and whether it is resumed, and closes itself.
 */
package app.settings.peripherals;

import java.util.List;

import app.reader.ui.PresenterView;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderModel;

public interface DiscoveryView extends PresenterView<DiscoveryPresenter> {

  void dismissView();

  void showDiscoveredReaders(List<DeviceInfo> readers);

  void showScanning();

  ReaderModel readerType();

  void showStopped();

  void showReleasing();

  boolean isResumed();
}
