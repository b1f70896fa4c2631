/*
 * Binds a list of paired card readers, given as DeviceInfo, to list rows. Each row shows the
 * reader's label and status text, an icon for its model, an icon for its connection type, and an
 * info button. A reader that is connecting gets a highlighted background. The listener passed in
 * must be a ManageReadersFragment at runtime, because the adapter casts it to reach showReaderInfo
 * and the navigator's current reader. Row views are recycled through a ViewHolder stored as the
 * view tag.
 */
package app.reader.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.settings.peripherals.ManageReadersFragment;
import app.device.ResourceUtils;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;

import java.util.List;

public final class PairedReaderAdapter3 extends ArrayAdapter<DeviceInfo>
{
    public final List<DeviceInfo> items;
    public final ReaderActionListener listener;

    /**
     * The interface declares nothing; the adapter casts the listener to ManageReadersFragment for
     * every call it makes.
     */
    public interface ReaderActionListener { }

    public PairedReaderAdapter3(final Context context, final List<DeviceInfo> items,
            final ReaderActionListener listener)
    {
        // The same list backs ArrayAdapter's count and this adapter's own lookups, so changes to
        // it show up in both.
        super(context, R.layout.listitem_bluetooth_reader_paired, items);
        this.items = items;
        this.listener = listener;
    }

    // -------------------------------------------------------------------------
    // ArrayAdapter Overrides
    // -------------------------------------------------------------------------

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        final ViewHolder holder;
        if (view == null)
        {
            final LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row is not attached here; ListView adds it after
            // getView returns.
            view = inflater.inflate(R.layout.listitem_bluetooth_reader_paired, null, false);

            // Set the holder values
            holder = new ViewHolder();
            holder.readerIcon = (ImageView) view.findViewById(R.id.peripheral_icon);
            holder.connectionTypeIcon = (ImageView) view.findViewById(R.id.connectiontype_icon);
            holder.readerName = (TextView) view.findViewById(R.id.peripheral_name);
            holder.readerState = (TextView) view.findViewById(R.id.reader_state);
            holder.readerButton = (ImageButton) view.findViewById(R.id.reader_button);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        // With an empty list the row is returned without binding data, keeping only the content
        // description.
        if (!items.isEmpty())
        {
            final DeviceInfo peripheral = items.get(position);

            holder.readerName.setText(peripheral.label);
            holder.readerState.setText(ResourceUtils.getBluetoothStatusLabel(peripheral.state));

            if (peripheral.provider == ReaderModel.RP750x)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_rp750x );
            }
            else if (peripheral.provider == ReaderModel.RP450c)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_rp450c);
            }
            else if (peripheral.provider == ReaderModel.RP45BT)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_rp45bt);
            }
            else if (peripheral.provider == ReaderModel.MOBY3000)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_moby3000);
            }
            else if (peripheral.provider == ReaderModel.MOBY5500)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_moby5500);
            }
            else if (peripheral.provider == ReaderModel.MOBY8500)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_moby8500);
            }
            else if (peripheral.provider == ReaderModel.RP350x)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_rp350x);
            }
            else if (peripheral.provider == ReaderModel.G4x)
            {
                holder.readerIcon.setImageResource(R.drawable.devicemanagement_g5x);
            }

            if (peripheral.region == ReaderCommType.Bluetooth)
            {
                holder.connectionTypeIcon.setImageResource(R.drawable.myreaders_bluetooth);
            }
            else if (peripheral.region == ReaderCommType.AudioJack)
            {
                holder.connectionTypeIcon.setImageResource(R.drawable.myreaders_audiojack);
            }
            else if (peripheral.region == ReaderCommType.Usb)
            {
                holder.connectionTypeIcon.setImageResource(R.drawable.myreaders_usb);
            }

            // The position is stored on the button because rows are reused; the click handler
            // reads the tag when clicked, so a recycled row opens the reader it currently shows.
            holder.readerButton.setTag(position);
            holder.readerButton.setOnClickListener(ThrottledClickListener.wrap(v -> {
                final int index = (Integer) v.getTag();
                final DeviceInfo reader = items.get(index);
                ((ManageReadersFragment)listener).showReaderInfo(reader);
            }));

            // The info button is hidden for G4x readers. INVISIBLE keeps its space, so row layouts
            // stay aligned.
            holder.readerButton.setVisibility((peripheral.provider == ReaderModel.G4x) ?
                    View.INVISIBLE : View.VISIBLE);
            // Keeping the button unfocusable lets the list row itself still receive taps and
            // focus.
            holder.readerButton.setFocusable(false);

            // Set the background color, taking the current reader into account

            int background_resouce = R.drawable.button_y_bg_selector;

            final DeviceInfo connected = ((ManageReadersFragment)listener).listener.getNavigator().currentReader;
            if ((connected != null) && (connected.state == ReaderConnectionState.Connecting))
            {
                // The match uses DeviceInfo.equals, so it depends on how DeviceInfo defines
                // equality rather than on object identity.
                background_resouce = (peripheral.equals(connected)) ?
                        R.color.C10 : R.color.C3;
            }

            view.setBackgroundResource(background_resouce);
        }

        // Row 3 gets the content description "paired_reader_list_item_3", which stays stable for
        // lookups by position.
        view.setContentDescription("paired_reader_list_item_" + position);

        return view;
    }

    /**
     * Caches the row's child views so a recycled row is rebound without calling findViewById
     * again.
     */
    public static class ViewHolder
    {
        public ImageView readerIcon;
        public ImageView connectionTypeIcon;
        public TextView readerName;
        public TextView readerState;
        public ImageButton readerButton;
    }
}
