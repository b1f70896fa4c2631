/*
 * Fragment that lists settings categories supplied by its host, which must implement
 * CategoryListener, and reports each selection through onCategorySelected. When the activity
 * layout has a secondary container it runs two-pane: it keeps the selected row checked and shows
 * no arrows. Otherwise it shows arrows and stores -1 as the selection. selectedPosition comes from
 * saved state or from the ARGKEY_INITIAL_POSITION argument and is reapplied in onStart. In
 * two-pane mode, onResume selects row 0 when nothing is selected.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;

import java.util.ArrayList;

public final class SettingsCategoryFragment
        extends BaseFragment
        implements AdapterView.OnItemClickListener {

    public enum CategoryType {

        ITEM_TRANSACTION(R.string.settings_rowlabel_transactions),
        ITEM_RECEIPTS(R.string.settings_rowlabel_receipt),
        ITEM_RECEIPTPRINTERS(R.string.settings_rowlabel_receiptprinters),
        ITEM_SECURITY(R.string.settings_rowlabel_security),
        ITEM_MANAGEREADERS(R.string.settings_rowlabel_managereaders),
        ITEM_HELP(R.string.settings_rowlabel_help);

        public final int titleRes;

        CategoryType(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    public static final class CategoryItem {

        public final CategoryType type;
        public final String description;

        public CategoryItem(CategoryType type, String accessibilityServplate) {
            this.type = type;
            this.description = accessibilityServplate;
        }
    }

    private static final String SAVEKEY_CURRENT_ITEM_POSITION = "SAVEKEY_CURRENT_ITEM_POSITION";

    public boolean isTwoPane;
    public SettingsCategoryAdapter adapter;
    public CategoryListener categoryListener;

    public int selectedPosition;

    public ListView listView;

    public interface CategoryListener {

        void onCategorySelected(int position);

        ArrayList<CategoryItem> getCategories();
    }

    public SettingsCategoryFragment() {
        super();
    }

    public final void selectItem(int position) {
        // A position counts only if it is not -1, differs from the current selection and has an
        // item; for example, tapping the already-selected row 2 in two-pane mode skips the
        // callback.
        boolean validPosition = position != -1 &&
                position != selectedPosition &&
                listView.getItemAtPosition(position) != null;

        if (validPosition) {
            // Only two-pane keeps the selection; single pane stores -1, so tapping the same row
            // again still fires the callback.
            selectedPosition = (isTwoPane ? position : -1);

            adapter.notifyDataSetChanged();

            // Not reached for an ignored position, so the callback fires only for accepted
            // selections.
            categoryListener.onCategorySelected(position);
        }

        // Runs on every call, accepted or not, so the list's checked row follows the requested
        // position.
        listView.setItemChecked(position, true);
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.settings_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two-pane is detected purely by whether the activity layout has the secondary container.
        isTwoPane = (getActivity().findViewById(R.id.rpx5_fragment_settings_secondary_container) != null);

        // categoryListener is set in onAttach, which runs before this method.
        final ArrayList<CategoryItem> categories = categoryListener.getCategories();

        adapter = new SettingsCategoryAdapter(getActivity(), R.layout.listitem_settings_category,
                categories, !isTwoPane);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            // Restoring calls selectItem with a value equal to selectedPosition, so the check
            // fails and only setItemChecked runs.
            selectedPosition = savedInstanceState.getInt(SAVEKEY_CURRENT_ITEM_POSITION, -1);
            selectItem(selectedPosition);
        } else {
            // Arguments must be set, since a missing bundle makes this call fail; a missing key
            // gives -1.
            selectedPosition = getArguments().getInt("ARGKEY_INITIAL_POSITION", -1);
        }

        if (isTwoPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Reports the current position right away, even -1 when there is neither a saved nor
            // an initial position; onResume then selects row 0 in that case.
            categoryListener.onCategorySelected(selectedPosition);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            categoryListener = (CategoryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " +
                    CategoryListener.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_settings_category, container, false);

        listView = view.findViewById(R.id.fragment_settings_category_listview);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so the fragment holds no reference to the old host.
        categoryListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean needsInitialSelection = isTwoPane && selectedPosition == -1;
        if (needsInitialSelection) {
            selectItem(0);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // -1 is never saved, so a restore reads the default -1 for the missing key.
        if (selectedPosition != -1) {
            outState.putInt(SAVEKEY_CURRENT_ITEM_POSITION, selectedPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reapplies the checked row each time the fragment starts; because the value equals
        // selectedPosition, no callback fires.
        selectItem(selectedPosition);
    }
}
