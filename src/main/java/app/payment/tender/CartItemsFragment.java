/*
 * Shows the cart's lines in a list fed by a CursorLoader and lets the host act on them through
 * CartItemsCallbacks. In edit mode a tap expands or collapses a row by moving the adapter's
 * selectedPosition into expandedPosition. Removal takes two steps: confirmRemoveItem stores the
 * product id and shows a dialog, and the listener registered in onResume under the same tag
 * removes the item when that dialog goes away. The pending id and the expanded row survive
 * recreation through saved state.
 */
package app.payment.tender;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.common.text.StringUtils;
import app.device.ShownEventBus;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import app.reader.ui.BaseFragment;

public final class CartItemsFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, CartListAdapter.CartItemListener,
    LoaderManager.LoaderCallbacks<Cursor> {
  public static final String TAG = CartItemsFragment.class.getSimpleName();
  public CartItemsCallbacks callbacks;
  public ListView listView;
  public CartListAdapter adapter;
  public boolean editMode;
  /**
   * Product id waiting for the remove dialog to close; -1 means no removal is pending.
   */
  public long pendingRemovalId = -1;

  public interface CartItemsCallbacks extends BaseFragment.ScreenHost {
    long getCartId();

    void removeItemFromCart(long productId);

    void collapseAllItems();

    void updateItemQuantity(long productId, int quantity, boolean keypadReset);

    /** Opens the editor of a cart line (the edit button of an expanded row). */
    void showQuantityEditor(long productId, int quantity, boolean isNew);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        getActivity().getLayoutInflater().inflate(R.layout.fragment_cart_items_list, container, false);
    Logger.log(TAG, "onCreateView", LogLevel.DEBUG);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments come from newInstance; a fragment built with the plain constructor has none and
    // stays out of edit mode.
    if (getArguments() != null) {
      editMode = getArguments().getBoolean("SAVEKEY_EDIT_MODE");
    }
    listView = (ListView) getView().findViewById(R.id.cart_items_listview);
    listView.setEmptyView(getView().findViewById(R.id.cart_items_listview_empty));
    adapter = new CartListAdapter(getActivity(), null, 0, callbacks.getCartId(), this, editMode);
    listView.setAdapter(adapter);

    if (editMode) {
      listView.setOnItemClickListener(this);
    } else {
      listView.setSelector(R.color.cart_list_item_normal);
    }
    LoaderManager.getInstance(this).initLoader(204, null, this);
    if (savedInstanceState != null) {
      pendingRemovalId = savedInstanceState.getLong("SAVEKEY_TO_BE_DELETED_PRODUCT_ID", -1);
      final int expandedPostion =
          savedInstanceState.getInt("SAVEKEY_EXPANDED_LIST_ITEM_POSITION", -1);
      // Reapplies the saved expansion with the same toggle as onItemClick. If the saved row is 3
      // and the adapter's current selection is not 3, row 3 becomes selected; if the selection
      // already is 3, it clears to -1.
      if (-1 != expandedPostion) {
        adapter.animateExpand = true;
        adapter.expandedPosition = adapter.selectedPosition;
        adapter.selectedPosition =
            adapter.expandedPosition != expandedPostion ? expandedPostion : -1;
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.log(TAG, "onCreate", LogLevel.DEBUG);
    setHasOptionsMenu(true);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    // Footer rows are not cart items: with 5 items and one footer, getCount is 6 and
    // cartItemsCount is 5.
    final int cartItemsCount = listView.getCount() - listView.getFooterViewsCount();
    Logger.log(TAG, "onItemClick::" + position + "::cartItemsCount::" + cartItemsCount, LogLevel.DEBUG);
    callbacks.collapseAllItems();
    // Toggle the clicked item: collapse it if it was expanded, expand it otherwise
    adapter.animateExpand = true;
    adapter.expandedPosition = adapter.selectedPosition;
    // The previous selection becomes expandedPosition. With row 2 selected, tapping row 2 sets
    // selectedPosition to -1 (collapse) and tapping row 4 sets it to 4.
    adapter.selectedPosition = adapter.expandedPosition == position ? -1 : position;
    adapter.notifyDataSetChanged();
    // If the selected item is the last one in the cart, scroll down to it after a short delay
    if (cartItemsCount == position + 1) {
      listView.postDelayed(new Runnable() {
        @Override
        public void run() {
          // getCount() - 1 is the final list row, which is a footer when the list has one.
          listView.setSelection(listView.getCount() - 1);
        }
      }, 100L);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Uses the same key that confirmRemoveItem passes to showDialog as the dialog tag, so this
    // listener hears when the removal dialog disappears. onStop removes it again.
    ShownEventBus.INSTANCE.listeners.put("DIALOG_REMOVE_ITEM_FROM_CART", new ShownEventBus.StatusListener() {
      @Override
      public void onTagFound(String dialogTag) {
      }
      @Override
      public void onTagLost(String dialogTag) {
        // Acts only when confirmRemoveItem has stored an id. It clears the selection and expansion
        // before asking the host to remove the item, then resets the id so a later dialog close
        // does nothing.
        if (-1L != pendingRemovalId) {
          adapter.selectedPosition = -1;
          adapter.animateExpand = true;
          adapter.expandedPosition = -1;
          callbacks.removeItemFromCart(pendingRemovalId);
          pendingRemovalId = -1;
        }
      }

      @Override
      public void onTagError(String dialogTag) {
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("SAVEKEY_EDIT_MODE", editMode);
    // Saving the pending id lets a removal dialog that stays open across recreation still remove
    // the right product.
    outState.putLong("SAVEKEY_TO_BE_DELETED_PRODUCT_ID", pendingRemovalId);
    // The adapter's selected row is saved as the expanded position, or -1 when onActivityCreated
    // has not built the adapter yet.
    outState.putInt("SAVEKEY_EXPANDED_LIST_ITEM_POSITION", (adapter != null) ?
            adapter.selectedPosition : -1);
  }

  @Override
  public void onStop() {
    super.onStop();
    ShownEventBus.INSTANCE.listeners.remove("DIALOG_REMOVE_ITEM_FROM_CART");
  }

  public static CartItemsFragment newInstance(boolean editMode) {
    CartItemsFragment fragment = new CartItemsFragment();
    Bundle args = new Bundle();
    args.putBoolean("SAVEKEY_EDIT_MODE", editMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Always queries the cart content URI with id 1 and passes "1" as the only selection argument,
    // with no selection, projection or sort order.
    Uri uri = ContentUris.withAppendedId(RoamPayProvider.CONTENT_ID_URI_BASE_CART, 1L);
    return new CursorLoader(getActivity(),
        uri,
        null, // projection
        null, // selection
        new String[] { Long.toString(1L) }, // selectionargs
        null); // sortorder
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Without an adapter the cursor is not shown and only a warning is logged.
    if (adapter != null) {
      Logger.log(TAG, "onLoadFinished::swapCursor", LogLevel.DEBUG);
      adapter.swapCursor(data);
    } else {
      Logger.log(TAG, "onLoadFinished", LogLevel.WARN);
    }
    // Notifies observers of the product URI after every load, so anything watching products
    // re-queries when the cart data changes.
    loader.getContext().getContentResolver().notifyChange(RoamPayProvider.CONTENT_URI_PRODUCT, null);
    // Scrolls to the bottom after 100 ms when the list's row count, which includes footers,
    // differs from the cursor's row count.
    if (listView != null && data != null && listView.getCount() != data.getCount()) {
      listView.postDelayed(new Runnable() {
        @Override
        public void run() {
          listView.setSelection(listView.getCount() - 1);
        }
      }, 100L);
    }
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
    if (adapter != null) {
      Logger.log(TAG, "onLoaderReset::swapCursor", LogLevel.DEBUG);
      // Passing null drops the adapter's reference to the cursor the loader is releasing.
      adapter.swapCursor(null);
    } else {
      Logger.log(TAG, "onLoaderReset", LogLevel.WARN);
    }
    loader.getContext().getContentResolver().notifyChange(RoamPayProvider.CONTENT_URI_PRODUCT, null);
  }

  @Override public String getScreenTitle(Context c) {
    return c.getResources().getString(R.string.cart_dialog_ordersummary_title);
  }

  public void confirmRemoveItem(long productId) {
    String title = getString(R.string.cart_alert_removeitem_title);
    String message = getString(R.string.cart_alert_removeitem_message);
    String yes = getString(R.string.common_button_yes);
    String no = getString(R.string.common_button_cancel);
    // Stored before the dialog is shown so the onTagLost listener set up in onResume can find it.
    pendingRemovalId = productId;
    callbacks.showDialog(title, message, yes, no, false, "DIALOG_REMOVE_ITEM_FROM_CART");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      callbacks = (CartItemsCallbacks) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(StringUtils.concat(context, new StringBuilder(), " must implement ", CartItemsCallbacks.class));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    final int itemId = menuItem.getItemId();

    if(itemId == android.R.id.home){
      getActivity().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }
}
