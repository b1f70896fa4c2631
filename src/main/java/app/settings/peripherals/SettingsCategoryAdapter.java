/*
 * List adapter that draws settings categories. Each row shows its category's title resource, an
 * optional right arrow, and the item's description as its accessibility content description. Rows
 * are recycled through a ViewHolder stored in the row's tag, so the title view is looked up once
 * per inflated row.
 */
package app.settings.peripherals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.settings.peripherals.SettingsCategoryFragment.CategoryItem;

import java.util.ArrayList;
import java.util.List;

public final class SettingsCategoryAdapter extends ArrayAdapter<CategoryItem> {

    public static class ViewHolder {
        public TextView titleView;
    }
    public final Context context;
    public final List<CategoryItem> items;
    public final boolean showArrow;

    public SettingsCategoryAdapter(Context context, int resource,
                                   List<CategoryItem> items, boolean showArrow) {

        super(context, resource, items);
        this.context = context;
        // getView reads titles and descriptions from this copy, taken when the adapter is built.
        this.items = new ArrayList<CategoryItem>();
        this.items.addAll(items);
        this.showArrow = showArrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.listitem_settings_category, null, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.rpx5_listitem_settings_category_title);
            convertView.setTag(holder);
        }
        else {
            // A recycled row already carries its holder in its tag.
            holder = (ViewHolder)convertView.getTag();
        }

        // The title comes from the CategoryType's titleRes; for example, ITEM_HELP shows the
        // settings_rowlabel_help string.
        holder.titleView.setText(context.getString(items.get(position).type.titleRes));

        // The arrow is looked up on every bind and is not cached in the holder; GONE removes it
        // from the layout when showArrow is false.
        ImageView arrowView = convertView.findViewById(R.id.rpx5_listitem_settings_category_image);
        arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        arrowView.setImageDrawable(context.getApplicationContext()
                .getResources().getDrawable(R.drawable.right_arrow));

        // Sets the description on the row container, which is what screen readers announce for the
        // row.
        convertView
                .findViewById(R.id.rpx5_listitem_settings_category)
                .setContentDescription(items.get(position).description);

        return convertView;
    }
}
