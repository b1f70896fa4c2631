/*
 * Shows unpaired readers in a ListView, one row per DeviceInfo, with its label as the row's only
 * text.
 */
package app.reader.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.roam.model.DeviceInfo;

import java.util.List;

public final class UnpairedReaderAdapter extends ArrayAdapter<DeviceInfo> {

   public final List<DeviceInfo> readers;

   /**
    * Keeps the same list the base adapter holds, so both read the same readers.
    */
   public UnpairedReaderAdapter(Context context, List<DeviceInfo> readers) {
      super(context, R.layout.listitem_bluetooth_reader_unpaired, readers);
      this.readers = readers;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      UnpairedReaderAdapter.ViewHolder holder;
      // Rows are inflated once and reused afterward, with the name view cached in a ViewHolder
      // tag.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.listitem_bluetooth_reader_unpaired, null, false);
         holder = new UnpairedReaderAdapter.ViewHolder();
         holder.nameView = (TextView)convertView.findViewById(R.id.peripheral_name);
         convertView.setTag(holder);
      } else {
         holder = (UnpairedReaderAdapter.ViewHolder)convertView.getTag();
      }

      DeviceInfo reader = this.readers.get(position);
      holder.nameView.setText(reader.label);
      // The content description carries the position, so each row can be told apart.
      convertView.setContentDescription("unpaired_reader_list_item_" + position);
      return convertView;
   }

   public static class ViewHolder {
      public TextView nameView;
   }
}
