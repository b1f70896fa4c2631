/*
 * Shows a list of history filters and returns the tapped one to the host as a bit mask. onAttach
 * binds the host context as the FilterListener, and onCreate turns the argument ordinals into
 * filterOptions and reads the current filter. onCreateView fills a ListView through FilterAdapter,
 * which reads the same list. A row tap indexes filterOptions by position, converts the filter in
 * onItemClick, calls the listener and dismisses; the left action-bar button dismisses without a
 * choice.
 */
package app.history.dialog.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

public final class FilterDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Filters in the order given by arg_availableoptions. List positions index into it, and it is
     * only filled in onCreate.
     */
    public final List<HistoryFragment.Filter> filterOptions;
    public FilterListener listener;
    /**
     * Flag value passed to HistoryFragment.Filter.fromFlags to pick the checked row. It stays -1
     * without arguments, and becomes 0 if the arguments lack arg_currentfilteroptions, because
     * Bundle.getInt defaults to 0.
     */
    public int currentFilter;

    public interface FilterListener {
        void applyFilterOptions(final int options2);
    }

    public FilterDialog() {
        this.filterOptions = new ArrayList<HistoryFragment.Filter>();
        this.currentFilter = -1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with the activity's inflater and no parent, so the passed inflater and
        // container are not used.
        final View dialog = this.getActivity().getLayoutInflater().inflate(R.layout.history_filter_dialogfragment, null, false);
        if (dialog == null) return dialog;
        final View closeButton = dialog.findViewById(R.id.actionbar_button_left);
        closeButton.setOnClickListener(ThrottledClickListener.wrap(this));
        closeButton.setVisibility(View.VISIBLE);
        // INVISIBLE hides the right button but keeps its space in the layout.
        dialog.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);
        this.setHeaderText(dialog, R.string.history_dialog_filter_title, null);
        final ListView listView = (ListView) dialog.findViewById(R.id.history_list);
        listView.setAdapter(new FilterAdapter());
        listView.setOnItemClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(final View view) {
        // Only the left close button reacts; any other id is ignored.
        if (R.id.actionbar_button_left == view.getId()) {
            this.dismiss();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
        FilterListener listener = this.listener;
        // The position indexes the same list FilterAdapter shows, so it matches the tapped row.
        // listener is set in onAttach, which throws if the host lacks FilterListener.
        HistoryFragment.Filter filter = this.filterOptions.get(position);
        // Translate the chosen filter into the history's type flags.
        int options2 = 0;
        switch (filter) {
            case REFUNDS:
                // REFUNDS sends 0x8 | 0x4 = 0xC, which includes the VOIDS bit.
                options2 |= 0x8;
                options2 |= 0x4;
                break;
            case VOIDS:
                options2 |= 0x4;
                break;
            case STORED:
                // Example: a tap on STORED sends 0x200 alone.
                options2 |= 0x200;
                break;
            default:
                // Every other filter sends 0xF, which does not include the STORED bit 0x200.
                options2 = 0xF;
                break;
        }

        // The mask is delivered before dismiss(), so the host receives it while the dialog still
        // exists.
        listener.applyFilterOptions(options2);
        this.dismiss();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FilterListener fails attachment with a
            // ClassCastException naming its class.
            this.listener = (FilterListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + FilterListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        if (null != args) {
            final int[] availableOptions = args.getIntArray("arg_availableoptions");
            if (null != availableOptions) {
                // Each int is an enum ordinal; for example, [0, 2] adds values()[0] and then
                // values()[2]. An out-of-range int throws ArrayIndexOutOfBoundsException, and
                // duplicate ints give duplicate rows.
                final HistoryFragment.Filter[] filterArray = HistoryFragment.Filter.values();
                for (int i = 0; i < availableOptions.length; ++i) {
                    final HistoryFragment.Filter filter = filterArray[availableOptions[i]];
                    this.filterOptions.add(filter);
                }
            }
            this.currentFilter = args.getInt("arg_currentfilteroptions");
        }
    }

    /**
     * Adapts filterOptions to rows. The list is not changed after onCreate, so positions serve as
     * stable ids.
     */
    public class FilterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return FilterDialog.this.filterOptions.size();
        }

        @Override
        public Object getItem(final int position) {
            return FilterDialog.this.filterOptions.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses convertView when the ListView supplies one and inflates a row only otherwise.
            final View view = (convertView == null) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.history_filter_list_item, null, false) : convertView;
            final HistoryFragment.Filter filterOption = FilterDialog.this.filterOptions.get(position);
            final TextView textView = (TextView) view.findViewById(R.id.history_filter_list_item_text_view);
            textView.setText(filterOption.labelRes);
            // The content description is the lower-cased enum name; for example, REFUNDS gives
            // history_filter_refunds.
            view.setContentDescription("history_filter_" + filterOption.name().toLowerCase());
            // Only the row whose filter equals fromFlags(currentFilter) gets the check drawable on
            // its right side. Passing 0 clears the drawable on reused rows.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, (HistoryFragment.Filter.fromFlags(FilterDialog.this.currentFilter) == filterOption) ? R.drawable.check_active : 0, 0);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
