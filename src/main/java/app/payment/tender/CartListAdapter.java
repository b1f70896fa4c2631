/*
 * Shows cart rows from a cursor, turning each row into a ProductItem and filling a cached
 * CartItemHolder with title, quantity, unit price and line total formatted for the merchant's
 * currency. When the adapter is expandable, the row at selectedPosition shows an action menu that
 * opens or closes with a height animation. The menu buttons go through onClick, which reads the
 * stored quantity with getItemQuantity and writes it back with updateQuantity against the cart
 * content URI for saleId. getView picks the regular or expanded layout, inflateItemView wires the
 * holder, and bindView fills it.
 */
package app.payment.tender;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;
import com.allavik.roampayx.library.ui.ProductImageView;

import app.device.CollapseAnimation;
import app.device.ExpandAnimation;
import app.device.ResourceUtils;
import app.main.PaymentApplication;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.PaymentCore;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.ProductItem;
import app.storage.secure.ShopDatabase;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.text.NumberFormat;

public final class CartListAdapter extends CursorAdapter implements View.OnClickListener {

    /** Tag string */
    public final String logTag = CartListAdapter.class.getSimpleName();

    /** Current selected item. */
    public int selectedPosition = -1;

    /** Expanded item. */
    public int expandedPosition = -1;

    /** Item should be animated when expanded. */
    public boolean animateExpand = true;

    /** Item is expandable. */
    public final boolean expandable;

    /** Layout resource of expanded item. */
    public final int expandedLayoutRes;

    /** Layout resource of item. */
    public final int itemLayoutRes;

    /** Listener for item actions. */
    public final CartItemListener listener;

    /** Cart id used when updating quantities. */
    public final long saleId;

    /**
     * One holder is created per inflated row and set as the tag of the row and of each menu
     * button, so a click on any button can read itemId; the button and menu fields stay null
     * unless the adapter is expandable.
     */
    public static class CartItemHolder {
        /**
         * Filled in bindView by parsing the item's unitOfMeasure, and used as the item key in cart
         * queries and updates.
         */
        public long itemId;
        public TextView titleView;
        public TextView quantityView;
        public TextView totalView;
        public ProductImageView thumbnailView;
        public TextView priceView;
        public TextView priceIncludesTaxView;
        public View menuView;
        public View deleteButton;
        public View decrementButton;
        public View incrementButton;
        public View editButton;
    }

    /**
     * Binds nothing when the SDK instance is null, entitlements are not allowed or terminal
     * settings are missing, so a recycled row keeps the content of its previous binding in those
     * cases.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get the corresponding product
        // the unit of measure holds the id of the product
        PaymentCore sdk = PaymentApplication.instance.sdk;
        if (null != sdk) {
            if (!sdk.serviceManager.shouldAllowEntitlements()) return;

            if (null == sdk.serviceManager.getTerminalSettings()) return;

            // The row's unitOfMeasure must parse as a long and its color and brand strings as
            // decimals; otherwise Long.parseLong or the BigDecimal constructor throws a
            // NumberFormatException out of bindView.
            ProductItem item = sdk.serviceManager.getTerminalSettings().toCartProduct(context.getContentResolver(), cursor);
            CartItemHolder holder = (CartItemHolder) view.getTag();
            holder.itemId = Long.parseLong(item.unitOfMeasure);
            holder.titleView.setText(item.quantity);
            TerminalConfig terminalConfig = PaymentApplication.instance.sdk.serviceManager.getMerchantConfig();
            NumberFormat moneyFormat = CurrencyUtils.formatterFor(terminalConfig);

            // The unit price is rounded half up to the formatter's fraction digits before it is
            // shown or multiplied, e.g. a color of 2.499 with two fraction digits becomes 2.50,
            // and a brand of 3 then gives a total of 7.50.
            BigDecimal itemPrice = new BigDecimal(item.color);
            itemPrice = itemPrice.setScale(
                    moneyFormat.getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);

            if (null != holder.quantityView) {
                holder.quantityView.setText(item.brand);
            }
            holder.totalView.setText(moneyFormat.format(
                    itemPrice.multiply(new BigDecimal(item.brand))));
            // A set image path wins; otherwise a placeholder is drawn from the quantity text, and
            // with neither the thumbnail keeps whatever it showed before, including on a recycled
            // row.
            if (null != item.name) {
                holder.thumbnailView.setImagePath(item.name);
                holder.thumbnailView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(item.quantity)) {
                holder.thumbnailView.setImageDrawable(
                        ResourceUtils.createPlaceholder(context, item.quantity));
            }
            if (null != holder.priceView) {
                holder.priceView.setText(item.brand
                        + " " + mContext.getString(R.string.cart_label_quantitymultiplier)
                        + " " + moneyFormat.format(itemPrice));
            }
            if (null != holder.priceIncludesTaxView) {
                // The tax-included label is visible only when the item is taxable and the merchant
                // tax settings include tax in prices; it is reset to GONE on every bind so
                // recycled rows do not keep it.
                int visibility = View.GONE;
                if (item.taxable && terminalConfig.getTax().isTaxIncluded()) {
                    visibility = View.VISIBLE;
                }
                holder.priceIncludesTaxView.setVisibility(visibility);
                holder.priceIncludesTaxView.setText(R.string.cart_label_priceincludestax);
            }

            CharSequence contentDescription = view.getContentDescription();
            String resourcePath =
                    (null == contentDescription) ? null : contentDescription.toString();
            // Descriptions are rebuilt only when the view's current one does not end in its cursor
            // position, so re-binding at the same position skips the work; e.g. a view labelled
            // cart_list_item_3 bound at position 5 fails the check and every child gets the suffix
            // _5.
            if (null == resourcePath || !resourcePath.endsWith("_" + Integer.toString(
                    cursor.getPosition()))) {
                String description = "_" + cursor.getPosition();
                view.setContentDescription("cart_list_item" + description);
                holder = (CartItemHolder) view.getTag();
                holder.titleView.setContentDescription("cart_list_item_title" + description);
                holder.totalView.setContentDescription("cart_list_item_total" + description);
                holder.thumbnailView.setContentDescription(
                        "cart_list_item_thumbnail" + description);
                if (null != holder.quantityView) {
                    holder.quantityView.setContentDescription(
                            "cart_list_item_quantity" + description);
                }
                if (null != holder.priceView) {
                    holder.priceView.setContentDescription(
                            "cart_list_item_price" + description);
                }
                if (null != holder.priceIncludesTaxView) {
                    holder.priceIncludesTaxView.setContentDescription(
                            "cart_list_item_price_includes_tax" + description);
                }
                if (null != holder.deleteButton) {
                    holder.deleteButton.setContentDescription(
                            "cart_list_item_menu_button_delete" + description);
                }
                if (null != holder.decrementButton) {
                    holder.decrementButton.setContentDescription(
                            "cart_list_item_menu_button_decrement" + description);
                }
                if (null != holder.incrementButton) {
                    holder.incrementButton.setContentDescription(
                            "cart_list_item_menu_button_increment" + description);
                }
                if (null != holder.editButton) {
                    holder.editButton.setContentDescription(
                            "cart_list_item_menu_button_edit" + description);
                }
                if (null != holder.menuView) {
                    holder.menuView.setContentDescription(
                            "cart_list_item_menu_button" + description);
                }
            }

            // Rows other than selectedPosition get the normal background and a hidden menu, and
            // the one that is currently expanded is animated closed instead of being hidden at
            // once.
            if (expandable) {
                holder = (CartItemHolder) view.getTag();
                if (selectedPosition == -1 || !(selectedPosition == mCursor.getPosition())) {
                    view.setBackgroundResource(R.color.cart_list_item_normal);
                    // Clearing expandedPosition first makes the next getView for this position use
                    // the regular layout again.
                    if (expandedPosition == mCursor.getPosition()) {
                        expandedPosition = -1;

                        // Collapse the regular cart list item
                        final View regularCartListItemMenu = holder.menuView;
                        regularCartListItemMenu.measure(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        int targetHeight = regularCartListItemMenu.getMeasuredHeight();
                        CollapseAnimation a = new CollapseAnimation(regularCartListItemMenu,
                                targetHeight);
                        // The animation length in milliseconds equals the menu's height in
                        // density-independent pixels, e.g. a 96 px menu at density 2.0 runs for 48
                        // ms.
                        a.setDuration((int) (targetHeight / regularCartListItemMenu.getContext()
                                .getResources().getDisplayMetrics().density));
                        regularCartListItemMenu.startAnimation(a);
                    } else {
                        holder.menuView.setVisibility(View.GONE);
                    }
                } else {
                    view.setBackgroundResource(R.color.cart_list_item_selected);
                    if (animateExpand) {
                        final View expandedCartListItemMenu = holder.menuView;

                        expandedCartListItemMenu.measure(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        int targetHeight = expandedCartListItemMenu.getMeasuredHeight();
                        // Set initial height to 0 so that the animation actually happens
                        final LayoutParams layoutParams = expandedCartListItemMenu.getLayoutParams();
                        layoutParams.height = 0;
                        // Make visible so the animation is visible
                        expandedCartListItemMenu.setVisibility(View.VISIBLE);
                        ExpandAnimation a = new ExpandAnimation(expandedCartListItemMenu,
                                targetHeight);
                        a.setDuration((int) (targetHeight / expandedCartListItemMenu.getContext()
                                .getResources().getDisplayMetrics().density));
                        expandedCartListItemMenu.startAnimation(a);
                        // Clearing the flag makes later binds of the selected row show the menu at
                        // full height without replaying the animation; notifyDataSetChanged sets
                        // it back once the cart is empty.
                        animateExpand = false;
                    } else {
                        // show the menu at full height without animation
                        holder.menuView.measure(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        final LayoutParams layoutParams = holder.menuView.getLayoutParams();
                        layoutParams.height = LayoutParams.WRAP_CONTENT;
                        holder.menuView.setVisibility(View.VISIBLE);
                        holder.menuView.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Replaces CursorAdapter's own view lookup so the expanded row always gets a freshly inflated
     * expanded layout, since a recycled convertView may hold the regular layout; other rows reuse
     * convertView when one is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewportParent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // moveToPosition leaves the shared cursor on this row, which bindView and its mCursor
        // position checks rely on.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View view;
        if (expandedPosition == position) {
            view = inflateItemView(mContext, viewportParent, expandedLayoutRes);
        } else if (convertView == null) {
            view = newView(mContext, mCursor, viewportParent);
        } else {
            view = convertView;
        }
        bindView(view, mContext, mCursor);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflateItemView(context, parent, itemLayoutRes);
    }

    /**
     * Inflates without attaching to the parent so the list can add the row itself, and caches
     * child lookups in a new holder; in expandable mode the layout must contain the four button
     * ids, or setTag on a missing button throws a NullPointerException.
     */
    public final View inflateItemView(Context context, ViewGroup parent, int layoutRes) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);

        CartItemHolder holder = new CartItemHolder();
        view.setTag(holder);

        holder.titleView = (TextView) view.findViewById(R.id.cart_list_item_title);
        holder.quantityView = (TextView) view.findViewById(R.id.cart_list_item_quantity);
        holder.totalView = (TextView) view.findViewById(R.id.cart_list_item_total);
        holder.thumbnailView = (ProductImageView) view.findViewById(R.id.cart_list_item_thumbnail);
        holder.priceView = (TextView) view.findViewById(R.id.cart_list_item_price);
        holder.priceIncludesTaxView =
                (TextView) view.findViewById(R.id.cart_list_item_price_includes_tax);

        if (expandable) {
            holder.deleteButton = view.findViewById(R.id.cart_item_button_delete);
            holder.deleteButton.setTag(holder);
            // Delete and edit go through ThrottledClickListener, while decrement and increment
            // register this adapter directly.
            holder.deleteButton.setOnClickListener(ThrottledClickListener.wrap(this));

            holder.decrementButton = view.findViewById(R.id.cart_item_button_decrement);
            holder.decrementButton.setTag(holder);
            holder.decrementButton.setOnClickListener(this);

            holder.incrementButton = view.findViewById(R.id.cart_item_button_increment);
            holder.incrementButton.setTag(holder);
            holder.incrementButton.setOnClickListener(this);

            holder.editButton = view.findViewById(R.id.cart_item_button_edit);
            holder.editButton.setTag(holder);
            holder.editButton.setOnClickListener(ThrottledClickListener.wrap(this));

            holder.menuView = view.findViewById(R.id.cart_list_item_menu);
        }
        return view;
    }

    /**
     * Once the cart has no rows, selection and expansion are cleared and animateExpand is re-armed
     * so the next selected row animates open.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (isEmpty()) {
            selectedPosition = -1;
            animateExpand = true;
            expandedPosition = -1;
        }
    }

    /**
     * Determines if the item has a stable id.
     *
     * @return true if the item has a stable id, false otherwise.
     */
    @Override
    public boolean hasStableIds() {
        // CursorAdapter takes row ids from the cursor's _id column, so they stay tied to the cart
        // row rather than to its position.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Every menu button carries its row's holder as its tag, so holder.itemId names the
        // clicked item.
        CartItemHolder holder = (CartItemHolder) v.getTag();
        if (R.id.cart_item_button_edit == v.getId()) {
            // listener must be a CartItemsFragment, or this cast throws.
            int quantity = getItemQuantity(v.getContext(), holder.itemId);
            ((CartItemsFragment) listener).callbacks.showQuantityEditor(holder.itemId, quantity, false);
            return;
        }
        if (R.id.cart_item_button_delete == v.getId()) {
            ((CartItemsFragment) listener).confirmRemoveItem(holder.itemId);
            return;
        }

        int quantity;
        // A quantity of zero or less, including the -1 read failure, is ignored; going from 1 to 0
        // asks for removal confirmation instead of writing 0, while 3 becomes 2 and is written.
        if (R.id.cart_item_button_decrement == v.getId()) {
            quantity = getItemQuantity(v.getContext(), holder.itemId);
            if (quantity <= 0) return;
            if (--quantity == 0){
                ((CartItemsFragment) listener).confirmRemoveItem(holder.itemId);
                return;
            }
        } else if (R.id.cart_item_button_increment == v.getId()) {
            quantity = getItemQuantity(v.getContext(), holder.itemId);
            // A failed read (-1) leaves the quantity untouched.
            if (quantity < 0) return;
            // E.g. a stored 2 is written back as 3.
            quantity++;
        } else return;
        // Only an increment, or a decrement that stays above zero, reaches this write; every other
        // view id has already returned.
        updateQuantity(v.getContext(), holder.itemId, quantity);
    }

    /**
     * The adapter starts without a cursor.
     *
     * @param context context is needed by the CursorAdapter constructor,
     *      as the context is used to get reference to LayoutInflater, etc.
     * @param c Not used.
     * @param flags Flags passed to the CursorAdapter constructor.
     */
    public CartListAdapter(
            Context context, Cursor c, int flags, long saleId, CartItemListener listener,
            boolean expandable) {
        // The cursor argument is ignored and the adapter starts empty until a cursor is supplied
        // later; expandable picks both the row layout and whether the menu buttons are wired.
        super(context, null, flags);
        this.listener = listener;
        this.saleId = saleId;
        this.expandable = expandable;
        expandedLayoutRes = R.layout.new_sale_cart_list_item_expanded;
        itemLayoutRes =
                expandable ? R.layout.new_sale_cart_list_item : R.layout.order_summary_list_item;
    }

    /** Callback for cart item actions. */
    public interface CartItemListener {
    }

    /**
     * Reads the first column of the first cart row matching saleId and itemId through the
     * provider's queryBy_id selection; a missing row or a null cursor gives 0, and any exception
     * gives -1. Because the finally block returns -1 when close throws, that -1 replaces a
     * quantity already read.
     */
    public final int getItemQuantity(Context context, long itemId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    RoamPayProvider.CONTENT_URI_CART, null, "queryBy_id",
                    new String[] {Long.toString(saleId), Long.toString(itemId)}, null);
            int quantity = 0;
            if (null != cursor && cursor.moveToFirst()) {
                quantity = cursor.getInt(0);
            }
            return quantity;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return -1;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                    return -1;
                }
            }
        }
    }

    /**
     * Writes the new quantity for this item within saleId using the same selection as
     * getItemQuantity; the update count is discarded, and no row is created when none matches.
     */
    public final void updateQuantity(Context context, long itemId, int quantity) {
        ContentValues values = ShopDatabase.cartItemValues(saleId, itemId, quantity);

        context.getContentResolver().update(RoamPayProvider.CONTENT_URI_CART, values,
                "queryBy_id", new String[]{Long.toString(saleId), Long.toString(itemId)});
    }
}
