/*
 * Binds product rows from a cursor into catalog grid cells. newView inflates a cell and labels it
 * with its position, and bindView fills in the image, name and price through a CatalogViewHolder
 * cached in the view's tag. Binding needs terminal settings from the running application's
 * session; without them a cell is left unchanged.
 */
package app.payment.tender;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.ProductImageView;

import app.common.text.StringUtils;
import app.device.ResourceUtils;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import app.main.PaymentApplication;
import app.roam.model.ProductRepository;
import app.roam.model.TransactionRequest;
import app.storage.secure.ShopDatabase;
import androidx.cursoradapter.widget.CursorAdapter;

import java.text.NumberFormat;

public class CatalogGridAdapter extends CursorAdapter {
   public static final String TAG = CatalogGridAdapter.class.getSimpleName();
   public static class CatalogViewHolder {
     public long productId;
     public ProductImageView imageView;
     public TextView nameView;
     public TextView priceView;
     public TextView detailView;

     public CatalogViewHolder(){}
     /**
      * Copies field by field; the copy shares the same view objects.
      */
     public CatalogViewHolder(CatalogViewHolder copy) {
       productId = copy.productId;
       nameView = copy.nameView;
       priceView = copy.priceView;
       imageView = copy.imageView;
       detailView = copy.detailView;
     }
   }
  public CatalogGridAdapter(final Context context,
      final Cursor c, final int flags) {
    super(context, c, flags);
  }

  @Override
  public void bindView(final View view, final Context context,
      final Cursor cursor) {
    final ProductRepository repository = PaymentApplication.instance.sdk.userSession.getTerminalSettings();
    if (repository != null) {
      final TransactionRequest product = ShopDatabase.productFromCursor(cursor);
      // newView sets no tag, so the holder is built on a view's first bind and reused on later
      // binds of that recycled view. detailView is not looked up here.
      CatalogViewHolder holder = (CatalogViewHolder) view.getTag();
      if (null == holder) {
        holder = new CatalogViewHolder();
        view.setTag(holder);
        holder.nameView = (TextView) view.findViewById(
            R.id.catalog_grid_item_name);
        holder.priceView = (TextView) view.findViewById(
            R.id.catalog_grid_item_price);
        holder.imageView = (ProductImageView) view.findViewById(R.id.catalog_grid_item_image);
      }

      holder.productId = product.transactionId;
      // Uses the product's memo as an image path when present, otherwise draws a placeholder from
      // a non-empty orderId. With neither, the image view keeps whatever it showed before.
      if (null != product.memo) {
        holder.imageView.setImagePath(product.memo);
      } else if (!TextUtils.isEmpty(product.orderId)) {
        holder.imageView.setImageDrawable(
                ResourceUtils.createPlaceholder(context, product.orderId));
      }
      holder.nameView.setText(product.orderId);
      // The formatter follows the merchant config and is fetched again on every bind.
      final NumberFormat format =
          CurrencyUtils.formatterFor(PaymentApplication.instance.sdk.userSession.getMerchantConfig());
      holder.priceView.setText(format.format(product.amount));

      // Content descriptions carry the cursor position, so row 3 gets catalog_items_title_3 and
      // catalog_items_price_3.
      holder.nameView.setContentDescription(StringUtils.newBuilder("catalog_items_title_").append(cursor.getPosition()).toString());
      holder.priceView.setContentDescription(StringUtils.newBuilder("catalog_items_price_").append(cursor.getPosition()).toString());
    } else {
      Logger.log(TAG, "Cannot bind data due to missing inventory", LogLevel.DEBUG);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(
        R.layout.catalog_grid_item, parent, false);
    // Set only when a cell is inflated; bindView does not update it when a cell is recycled.
    view.setContentDescription(StringUtils.newBuilder("catalog_items_").append(cursor.getPosition()).toString());
    return view;
  }
}
