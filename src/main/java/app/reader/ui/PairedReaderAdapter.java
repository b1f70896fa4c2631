/*
 * Lists paired readers as rows that show the model name, a connection-status label and an info
 * button, and the info button opens a PrinterInfoDialog for that row's reader. Rows whose reader
 * is connected or connecting are disabled, so they can't be picked. Rows are recycled through a
 * view holder kept as the view's tag. The callback, which is the owning fragment, supplies the
 * fragment manager for the dialog.
 */
package app.reader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import app.device.ResourceUtils;
import app.settings.peripherals.PrinterInfoDialog;
import app.settings.peripherals.ReceiptPrintersFragment;
import app.roam.model.ReaderDevice;
import app.roam.types.ReaderConnectionState;

import java.util.List;

/**
 * Displays previously paired readers to the user, fetching a string resource as provides the current
 * status of the reader-connection (connected, paired, stored, etc.). Displays a dialog with the
 * reader's information when its associated info button is selected.
 *
 */
public final class PairedReaderAdapter extends ArrayAdapter<ReaderDevice> {

  /**
   * The same list is handed to ArrayAdapter, so the adapter's count and these lookups index the
   * same entries.
   */
  public final List<ReaderDevice> items;
  public final PairedReaderCallback callback;

  public PairedReaderAdapter(Context context, List<ReaderDevice> items, PairedReaderCallback callback) {
    super(context, R.layout.listitem_bluetooth_receiptprinters_paired, items);
    this.items = items;
    this.callback = callback;
  }

  /**
   * Returning false makes the list ask isEnabled for each row.
   */
  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // For example, a Connecting reader gives false and a Connectable one gives true.
    ReaderConnectionState result = items.get(position).connectionState;
    return (result != ReaderConnectionState.Connected)
        && (result != ReaderConnectionState.Connecting);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ReaderViewHolder viewHolder;
    // A new row is inflated and its child views are looked up once, while a recycled row reuses
    // the holder kept in its tag.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.listitem_bluetooth_receiptprinters_paired, null, false);

      viewHolder = new ReaderViewHolder();
      viewHolder.icon = (ImageView) convertView.findViewById(R.id.peripheral_icon);
      viewHolder.name = (TextView) convertView.findViewById(R.id.peripheral_name);
      viewHolder.state = (TextView) convertView.findViewById(R.id.reader_state);
      viewHolder.button = (ImageButton) convertView.findViewById(R.id.reader_button);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ReaderViewHolder) convertView.getTag();
    }

    if (!items.isEmpty()) {
      ReaderDevice reader = items.get(position);
      viewHolder.name.setText(reader.modelName);
      viewHolder.state.setText(ResourceUtils.getBluetoothStatusLabel(reader.connectionState));
      viewHolder.icon.setImageResource(R.drawable.devicemanagement_printer);

      // The position is stored on the button's tag, and the click handler reads it back from the
      // clicked view to pick the reader.
      viewHolder.button.setTag(position);
      viewHolder.button.setOnClickListener(ThrottledClickListener.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ReaderDevice reader = items.get((Integer) view.getTag());
          // The callback must be a ReceiptPrintersFragment or this cast throws, and that
          // fragment's activity supplies the fragment manager that shows the dialog.
          Fragment fragment = (ReceiptPrintersFragment) callback;
          PrinterInfoDialog dialog = new PrinterInfoDialog();
          Bundle bundle = new Bundle();
          bundle.putSerializable("ARGKEY_PRINTER", reader);
          dialog.setArguments(bundle);
          dialog.show(fragment.getActivity().getSupportFragmentManager(), "DIALOG_PRINTER_INFO");
        }
      }));
      // A focusable button inside a list row would stop the row itself from receiving item clicks.
      viewHolder.button.setFocusable(false);
    }

    // For example, the third row gets paired_reader_list_item_2.
    convertView.setContentDescription("paired_reader_list_item_" + position);
    return convertView;
  }

  public static class ReaderViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView state;
    public ImageButton button;
  }

  /**
   * Implemented by the fragment that shows the list.
   */
  public interface PairedReaderCallback {
  }
}
