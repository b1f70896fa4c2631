/*
 * Catalog grid adapter that adds a cart quantity badge to each product cell. bindView upgrades
 * each cell's CatalogViewHolder to a CartBadgeHolder once and shows the quantity read from the
 * cart content provider, hiding the badge at zero. QuantityUpdateTask raises a product's quantity
 * by one on a background thread and then updates the same badge. Reads and writes share the
 * "queryBy_id" selection with item id and product id as arguments.
 */
package app.payment.tender;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;

import app.main.PaymentApplication;
import app.money.imaging.Logger;
import app.roam.model.ProductRepository;
import app.storage.secure.ShopDatabase;

public final class CartQuantityAdapter extends CatalogGridAdapter {

    public static final String TAG5 = CartQuantityAdapter.class.getSimpleName();

    public final ContentResolver resolver;

    /**
     * Cart item id passed with every product id in the cart queries made from bindView.
     */
    public final long itemId;

    public CartQuantityAdapter(final Context context, final Cursor c, final long itemId, final int flags) {
        super(context, null, flags);
        this.resolver = context.getContentResolver();
        this.itemId = itemId;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The labelled block lets break leave early when the cursor or view tag is missing, so
        // only the base binding is applied.
        DEBUG:
        {
            super.bindView(view, context, cursor);

            if (cursor == null) {
                Logger.log(TAG5, "Cannot bind data due to missing cursor", Logger.LogLevel.DEBUG);
                break DEBUG;
            }

            final CatalogViewHolder tag = (CatalogViewHolder) view.getTag();
            if (tag == null) {
                Logger.log(TAG5, "Missing tag for: " + view.getClass().getName(), Logger.LogLevel.DEBUG);
                break DEBUG;

            }
            CartBadgeHolder holder;
            // A plain holder is wrapped once and stored back on the view, so later binds of a
            // recycled view skip the findViewById lookup.
            if (!(tag instanceof CartBadgeHolder)) {
                holder = new CartBadgeHolder(tag);
                holder.quantityBadge =
                        (TextView) view.findViewById(R.id.catalog_grid_item_quantity_badge);
                if (holder.quantityBadge != null) {
                    holder.quantityBadge.setTag(holder);
                }
                view.setTag(holder);
            } else {
                holder = (CartBadgeHolder) tag;
            }
            // The cursor position makes each badge's description unique within the grid.
            holder.quantityBadge.setContentDescription(
                    "catalog_grid_item_quantity_badge_" + cursor.getPosition());

            final ProductRepository productRepository =
                    PaymentApplication.instance.sdk.userSession.getTerminalSettings();

            // One provider query runs on the calling thread for every bound cell, using the
            // product's transactionId as the product id.
            int quantity = queryQuantity(
                    this.resolver,
                    this.itemId,
                    ShopDatabase.productFromCursor(cursor).transactionId);
            holder.quantityBadge.setText(Integer.toString(quantity));
            holder.quantityBadge.setVisibility(quantity > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Looks up the quantity with the fixed item id 1.
     */
    public static int queryQuantity(ContentResolver resolver, long productId) {
        return queryQuantity(resolver, 1, productId);
    }

    /**
     * Returns the first column of the first row, or 0 when the cursor is null, has no rows or the
     * query throws. try-with-resources closes the cursor on every path.
     */
    private static int queryQuantity(ContentResolver resolver, long itemId, long productId) {
        try (Cursor cursor = resolver.query(
                RoamPayProvider.CONTENT_URI_CART,
                null,
                "queryBy_id",
                new String[] {Long.toString(itemId), Long.toString(productId)},
                null)) {
            if (cursor != null && cursor.moveToFirst()){
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception ex) {
            Logger.logException(TAG5, ex);
            return 0;
        }
    }

    /**
     * Increments the stored cart quantity of the holder's product
     * and shows the new quantity in its badge.
     */
    public static class QuantityUpdateTask extends AsyncTask<Void, Object, Integer> {
        public final CartBadgeHolder holder;
        public final ContentResolver resolver;
        public final long itemId;

        public QuantityUpdateTask(final ContentResolver resolver, final CartBadgeHolder holder, final long itemId) {
            super();
            this.resolver = resolver;
            this.holder = holder;
            this.itemId = itemId;
        }

        /**
         * Reads the current quantity and writes the increased value back in the same background
         * pass.
         */
        @Override
        public Integer doInBackground(final Void... params) {

            int quantity = queryQuantity(this.resolver, this.itemId, this.holder.productId);

            // Quantities stop at 99999: at that value nothing is written and 99999 is returned.
            // Example: 0 becomes 1 and is inserted as a new row; 4 becomes 5 and updates the
            // existing row.
            if (quantity < 99999) {
                quantity += 1;
                if (quantity == 1) {
                    this.resolver.insert(
                            RoamPayProvider.CONTENT_URI_CART,
                            ShopDatabase.cartItemValues(this.itemId, this.holder.productId, quantity));
                } else {
                    this.resolver.update(
                            RoamPayProvider.CONTENT_URI_CART,
                            ShopDatabase.cartItemValues(this.itemId, this.holder.productId, quantity),
                            "queryBy_id",
                            new String[] {Long.toString(this.itemId), Long.toString(this.holder.productId)});
                }
            }
            return quantity;
        }

        /**
         * Runs on the main thread, where the badge view may be changed; the badge is shown for any
         * positive result.
         */
        @Override
        public void onPostExecute(final Integer updatedQuantity) {
            this.holder.quantityBadge.setVisibility(updatedQuantity > 0 ? View.VISIBLE : View.INVISIBLE);
            this.holder.quantityBadge.setText(Integer.toString(updatedQuantity));
        }
    }

    /**
     * View holder that adds the quantity badge to the catalog item holder.
     */
    public static final class CartBadgeHolder extends CatalogViewHolder {
        public TextView quantityBadge;

        public CartBadgeHolder(final CatalogViewHolder holder) {
            super(holder);
        }
    }
}
