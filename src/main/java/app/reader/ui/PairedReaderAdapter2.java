/*
 * Shows paired readers in a ListView. Each row gets a fixed printer icon, the manufacturer enum's
 * name as its title, and the model name in the state line.
 */
package app.reader.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.roam.model.ReaderDevice;

import java.util.List;

public final class PairedReaderAdapter2 extends ArrayAdapter<ReaderDevice> {

   public final List<ReaderDevice> readers;

   /**
    * Keeps the same list the base adapter holds, so counts and rows stay in step when it changes.
    */
   public PairedReaderAdapter2(Context context, List<ReaderDevice> readers) {
      super(context, R.layout.listitem_bluetooth_reader_paired, readers);
      this.readers = readers;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      PairedReaderAdapter2.ViewHolder holder;
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.listitem_bluetooth_reader_paired, null, false);
         holder = new PairedReaderAdapter2.ViewHolder();
         holder.icon = (ImageView)convertView.findViewById(R.id.peripheral_icon);
         holder.nameView = (TextView)convertView.findViewById(R.id.peripheral_name);
         holder.stateView = (TextView)convertView.findViewById(R.id.reader_state);
         convertView.setTag(holder);
         // The reader button is hidden only when the row is inflated. Recycled rows keep it hidden
         // because nothing here shows it again.
         convertView.findViewById(R.id.reader_button).setVisibility(View.GONE);
      } else {
         holder = (PairedReaderAdapter2.ViewHolder)convertView.getTag();
      }

      // With an empty list, a row keeps its old text, or its layout text if freshly inflated; only
      // the content description is set.
      if (!this.readers.isEmpty()) {
         ReaderDevice reader = this.readers.get(position);
         holder.icon.setImageResource(R.drawable.devicemanagement_printer);
         // manufacturer must be non-null, because name() is called on it.
         holder.nameView.setText(reader.manufacturer.name());
         holder.stateView.setText(reader.modelName);
      }

      convertView.setContentDescription("system_paired_reader_list_item_" + position);
      return convertView;
   }

   public static class ViewHolder {

      public TextView stateView;
      public ImageView icon;
      public TextView nameView;
   }
}
