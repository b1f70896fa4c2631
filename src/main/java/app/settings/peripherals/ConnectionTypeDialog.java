/*
 * Selection dialog that reports a tapped Bluetooth entry to its hosting context, which must
 * implement ConnectionTypeListener. onAttach stores the host as listener8. onItemClick reads the
 * tapped PeripheralEntry and passes its status and detail on with ReaderCommType.Bluetooth only
 * when its kind is 1.
 */
package app.settings.peripherals;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.reader.ui.PeripheralEntry;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;

public final class ConnectionTypeDialog extends PeripheralSelectionDialog {

  public interface ConnectionTypeListener extends PeripheralSelectionListener {

    void onConnectionTypeChosen(PrinterManufacturer pairStatus,
        String deviceName, ReaderCommType connectionType);
  }

  public ConnectionTypeListener listener8;

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // A null item, such as a non-entry row, leaves the dialog open and sends nothing.
    PeripheralEntry item = (PeripheralEntry) listView.getItemAtPosition(position);

    if (item != null) {

      // Entries of any other kind send nothing, but the dialog still closes below.
      if(item.kind == 1) {
        listener8.onConnectionTypeChosen(item.status, item.detail, ReaderCommType.Bluetooth);
      }
      dismiss();
    }
  }

  public ConnectionTypeDialog() {
    super(1);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // A host that lacks the interface is rethrown with its own description, so the mismatch
      // fails at attach time and not at the first tap.
      this.listener8 = (ConnectionTypeListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement "
          + ConnectionTypeListener.class);
    }
  }
}
