/*
 * Shows pairable peripherals as rows with an image, a name and, for printers, a detail line. Each
 * entry's kind chooses how the row is drawn. Kind 0 shows an image picked by the reader model and
 * hides the detail, and kind 1 shows the printer image with the detail visible. Rows are recycled
 * through a view holder kept in the view's tag.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Displays different peripherals that can be paired with, such as readers and printers.
 *
 */
public final class PeripheralSelectionAdapter extends ArrayAdapter<PeripheralEntry> {
  
  /**
   * getView reads this copy, made at construction, so it must hold the same entries in the same
   * order as the list given to ArrayAdapter.
   */
  public final List<PeripheralEntry> peripherals = new ArrayList<>();

  public PeripheralSelectionAdapter(Context context, List<PeripheralEntry> entries) {
    super(context, R.layout.listitem_peripheral_selection, entries);
    peripherals.addAll(entries);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PeripheralViewHolder viewHolder;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.listitem_peripheral_selection, null, false);

      viewHolder = new PeripheralViewHolder();
      viewHolder.icon = (ImageView) convertView.findViewById(R.id.peripheral_icon);
      viewHolder.name = (TextView) convertView.findViewById(R.id.peripheral_name);
      viewHolder.modelName = (TextView) convertView.findViewById(R.id.peripheral_model_name);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (PeripheralViewHolder) convertView.getTag();
    }
    
    PeripheralEntry entry = peripherals.get(position);
    
    // Kind 0 shows the image of the reader model, kind 1 the printer image.
    int iconResId;
    if (entry.kind == 0) {
      // Model ordinals 5 to 9 each have their own image, and every other ordinal falls back to the
      // default reader image.
      switch (entry.model.ordinal()) {
        case 5:
          iconResId = R.drawable.pairing_selection_rp45bt;
          break;
        case 6:
          iconResId = R.drawable.pairing_selection_rp750x;
          break;
        case 7:
          iconResId = R.drawable.pairing_selection_moby3000;
          break;
        case 8:
          iconResId = R.drawable.pairing_selection_moby5500;
          break;
        case 9:
          iconResId = R.drawable.pairing_selection_moby8500;
          break;
        default:
          iconResId = R.drawable.pairing_selection_rp450c;
          break;
      }
    } else {
      iconResId = (entry.kind == 1) ? R.drawable.pairing_selection_printer : -1;
    }
    viewHolder.icon.setImageResource(iconResId);
    viewHolder.name.setText(entry.name);

    // Kind 0 hides the detail view, because a recycled row may have shown one for a printer.
    if (entry.kind == 0) {
      viewHolder.modelName.setVisibility(View.GONE);
    } else if (entry.kind == 1) {
      viewHolder.modelName.setVisibility(View.VISIBLE);
      viewHolder.modelName.setText(entry.detail);
    }

    // For example, position 4 gives listitem_peripheral_selection_4.
    convertView.setContentDescription("listitem_peripheral_selection_" + position);
    return convertView;
  }
  
  public static class PeripheralViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView modelName;
  }

}
