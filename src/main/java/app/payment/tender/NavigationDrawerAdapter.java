/*
 * Renders navigation drawer rows from a list of FragmentDescriptor entries. Each row's icon comes
 * from the descriptor's requestCode drawable, its text from tag, and its content descriptions from
 * title. The list passed in is kept as items and also handed to ArrayAdapter, so count and lookups
 * read that same list, and row ids are simply positions.
 */
package app.payment.tender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import java.util.List;

public final class NavigationDrawerAdapter extends ArrayAdapter {

   public final List<FragmentDescriptor> items;

   public NavigationDrawerAdapter(Context context, int textViewResourceId, List objects) {
      super(context, textViewResourceId, objects);
      // The raw list must hold FragmentDescriptor objects, or the field access in getView fails
      // with a ClassCastException.
      items = objects;
   }

   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public Object getItem(int position) {
      return items.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup viewportParent) {
      View listLayout = convertView;
      if (null == convertView) {
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Inflated with no parent, so layout attributes on the item layout's root are not applied
         // from the list.
         listLayout = inflater.inflate(R.layout.navigation_drawer_listview_item, null);
      }
      String title = items.get(position).title;
      ImageView icon = (ImageView) listLayout.findViewById(R.id.navigationdrawer_listitem_icon);
      icon.setContentDescription("navigationdrawer_listitem_icon_" + title);
      icon.setImageResource(items.get(position).requestCode);
      TextView titleView = (TextView) listLayout.findViewById(R.id.navigationdrawer_listitem_title);
      titleView.setContentDescription("navigationdrawer_listitem_title_" + title);
      titleView.setText(items.get(position).tag);
      View item = listLayout.findViewById(R.id.navigationdrawer_listitem);
      item.setContentDescription("navigationdrawer_listitem_" + title);
      return listLayout;
   }
}
