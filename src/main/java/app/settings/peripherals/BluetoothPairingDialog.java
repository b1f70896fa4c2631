/*
 * Dialog that lists reader types and passes a tapped entry's model to its presenter. The presenter
 * is started in onResume and stopped in onPause, so attachPresenter must run before the dialog
 * resumes.
 */
package app.settings.peripherals;

import android.view.View;
import android.widget.AdapterView;

import app.reader.ui.PeripheralEntry;

/** Lists reader types for the user to choose from. */
public final class BluetoothPairingDialog extends PeripheralSelectionDialog
    implements BluetoothPairingView {
  public BluetoothPairingPresenter presenter;

  @Override public void onItemClick(
      AdapterView<?> parent, final View view, int position, long id) {
    final PeripheralEntry item = (PeripheralEntry) listView.getItemAtPosition(position);
    // Entries that are null or have no model are ignored, so a tap on them does nothing.
    if (item != null && item.model != null) {
      presenter.setReaderType(item.model);
    }
  }

  @Override public void attachPresenter(BluetoothPairingPresenter uncastPresenter) {
    this.presenter = uncastPresenter;
  }

  public BluetoothPairingDialog() {
    super(0);
  }

  @Override
  public void dismissView() {
    dismiss();
  }

  @Override public void onPause() {
    super.onPause();
    presenter.stop();
  }

  @Override public void onResume() {
    super.onResume();
    presenter.start();
  }
}
