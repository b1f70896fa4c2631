/*
 * Reader settings screen contract: select a reader by list position, request a reader refresh, and
 * show that no readers exist.
 */
package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

public interface ReaderSettingsView extends ViewPresenter<ReaderSettingsPresenter> {

  void selectReaderAt(int position);

  void requestReaderRefresh();
  
  void showNoReaders();

}
