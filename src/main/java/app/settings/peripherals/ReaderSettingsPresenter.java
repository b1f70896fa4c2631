/*
 * Declares reader settings callbacks for loading state, reader count, name and list, errors, retry
 * prompts, connection and empty states, and the user actions disconnect, select, retry and
 * refresh. PresenterView ties it to a ReaderSettingsView.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterView;
import app.roam.model.DeviceInfo;

import java.util.List;

public interface ReaderSettingsPresenter extends PresenterView<ReaderSettingsView> {

  void showLoading();

  void hideLoading();

  void showReaderCount(int numReaders);

  void showReaderError();

  void showReaderName(String name);

  void showReaders(List<DeviceInfo> readers);

  void clearReaders();

  void showRetryPrompt();
    
  void onViewResumed();

  void onViewPaused();

  void showConnected();

  void showConnecting();

  void onDisconnectClicked();
  
  void showEmptyState();
  
  void onReaderSelected();
  
  void onRetryClicked();
  
  void onRefreshRequested();

}
