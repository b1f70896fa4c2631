/*
 * Feeds an expandable list of detail sections: each Section in sections becomes a group and each
 * of its rows a child. The header type and row type choose both the layout to inflate and the view
 * type, through enum ordinals, so recycled views can be reused for entries of the same kind. Each
 * view is inflated once, its child views are cached in a holder kept in the view's tag, and every
 * call rebinds the row's fields. Product thumbnails come from inline Base64 data, a background
 * download or a placeholder built from the title, and date values are re-fitted after layout by a
 * posted runnable.
 */
package app.ui.details;

import android.util.TypedValue;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.device.ResourceUtils;
import app.money.imaging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class HistoryDetailsAdapter extends BaseExpandableListAdapter {
    /**
     * Groups in display order; callers fill it directly and every adapter call reads it as it
     * stands.
     */
    public List<Section> sections = new ArrayList<>();
    /**
     * Formats product totals; when null, amounts are shown with BigDecimal.toPlainString.
     */
    public DecimalFormat decimalFormat;
    /**
     * TOTAL_ITEMS_LIST_FRAGMENT restyles product totals with the normal typeface and the F1
     * dimension.
     */
    public final Mode mode;

    /**
     * Downloads one image on a background thread and puts it into the view only if the view's tag
     * still points at this task.
     */
    public static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        public static final String TAG = BitmapLoadTask.class.getSimpleName();
        public final ImageView imageView;

        public BitmapLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Stays null when no URL is given, the connection fails, reading throws or the bytes
            // do not decode, and onPostExecute then sets a null bitmap.
            Bitmap bitmap = null;
            if (strings != null) {
                // Only the first URL is used.
                HttpURLConnection connection = CommonUtils.openConnectionFollowingRedirects(strings[0]);
                if (connection != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = connection.getInputStream();
                        DataInputStream dataInputStream = new DataInputStream(inputStream);
                        byte[] buffer = new byte[1024];
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Copies the whole response into memory in 1024-byte chunks until read
                        // returns -1 at end of stream.
                        while (true) {
                            int length = dataInputStream.read(buffer, 0, buffer.length);
                            if (length == -1) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, length);
                        }
                        dataInputStream.close();
                        byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
                        if (bitmapBytes != null) {
                            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                        } else {
                            Logger.debug("Failed to read bitmap data.");
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    } finally {
                        // The finally block closes any stream that was opened and disconnects the
                        // connection on success or failure.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                Logger.logException(TAG, e);
                            }
                        }
                        connection.disconnect();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // getChildView clears or replaces this tag whenever it rebinds the view, so a download
            // finishing for an earlier row is discarded instead of overwriting the newer image.
            if (this.imageView.getTag() == this) {
                this.imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Holds its views only until run finishes; both fields are nulled afterwards so the runnable
     * keeps no reference to them.
     */
    public static class TextFitRunnable implements Runnable {
        public TextView textView;
        public ViewGroup container;

        public TextFitRunnable(TextView lastTextView, ViewGroup container) {
            this.textView = lastTextView;
            this.container = container;
        }

        // Splits the text onto two lines at the double space when it does not fit the
        // width left by the other children; retries once the row has been measured.
        @Override
        public void run() {
            // All three widths must be non-zero, taken as a sign the row has been measured;
            // otherwise a fresh runnable is posted and the check repeats.
            if (this.container.getMeasuredWidth() != 0 && this.container.getChildCount() != 0
                    && this.container.getChildAt(0).getMeasuredWidth() != 0) {
                // Width left for the text: the row width minus the text view's own margins and the
                // widths and margins of every child before the last, which is taken to be the text
                // view. Example: a 300 px row, text margins 10 and 10 and one 100 px sibling leave
                // 180.
                int availableWidth = this.container.getMeasuredWidth();
                ViewGroup.LayoutParams layoutParams = this.textView.getLayoutParams();
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                    availableWidth = availableWidth - params.leftMargin - params.rightMargin;
                }
                int lastIndex = this.container.getChildCount() - 1;
                for (int i = 0; i < lastIndex; i++) {
                    View child = this.container.getChildAt(i);
                    availableWidth -= child.getMeasuredWidth();
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    if (childParams instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) childParams;
                        availableWidth = availableWidth - params.leftMargin - params.rightMargin;
                    }
                }
                String text = this.textView.getText().toString();
                // If the text measures wider, for example 200 px against 180, it is split at the
                // first double space, so "Mon  12:00" becomes two lines; text without a double
                // space is left on one line.
                if (availableWidth < this.textView.getPaint().measureText(text)) {
                    String[] parts = text.split("  ");
                    if (parts.length > 1) {
                        text = parts[0] + "\n" + parts[1];
                    }
                }
                this.textView.setText(text);
            } else {
                TextView view = this.textView;
                // The retry gets a new instance because this one clears its fields right after.
                view.postDelayed(new TextFitRunnable(view, this.container), 0L);
            }
            this.textView = null;
            this.container = null;
        }
    }

    public enum Mode {
        TOTAL_ITEMS_LIST_FRAGMENT
    }

    /**
     * A group: the header type picks its layout and title, and rows are its children in order; a
     * null headerType is drawn as NONE.
     */
    public static class Section {
        public final List<Row> rows = new ArrayList();
        public SectionType headerType;

        public Section() {
        }
    }

    /**
     * titleRes is the header string and layoutRes the layout inflated for the header; NONE has no
     * title, and getGroupView reads titleRes only for the other types.
     */
    public enum SectionType {
        DETAILS(R.string.historydetails_sectionheader_details, R.layout.history_details_sectionheader),
        ORDER_SUMMARY(R.string.historydetails_sectionheader_ordersummary, R.layout.history_details_sectionheader_summary),
        RECEIPT(R.string.historydetails_sectionheader_receipt, R.layout.history_details_sectionheader),
        CART_ITEMS(R.string.paymentreview_dialog_ordersummary_sectionheader_cartitems, R.layout.fragment_cart_items_sectionheader),
        NONE(-1, R.layout.history_details_sectionheader_none);
        
        public final int layoutRes;
        public final int titleRes;

        private SectionType(int titleRes, int layoutRes) {
            this.titleRes = titleRes;
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Each row type names the layout it inflates; its ordinal is the child view type, so adding a
     * constant also raises getChildTypeCount.
     */
    public enum RowType {
        TEXT(R.layout.history_details_sectionrow_text),
        ENTRY_MODE(R.layout.history_details_sectionrow_entry_mode),
        PAYMENT(R.layout.history_details_sectionrow_payment),
        PROD_INFO(R.layout.order_summary_list_item),
        RECEIPT(R.layout.history_details_sectionrow_receipt),
        DATE(R.layout.history_details_sectionrow_date);
        
        public final int layoutRes;

        private RowType(int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * Bound like a text row, but its value view is re-fitted after layout by TextFitRunnable.
     */
    public static class DateRow extends TextRow {
        public DateRow() {
            super(RowType.DATE);
        }
    }

    /**
     * Shows either the contactless icon or the value text, chosen by isContactless.
     */
    public static class EntryModeRow extends TextRow {
        public String contactlessDescription;
        public boolean isContactless;

        public EntryModeRow() {
            super(RowType.ENTRY_MODE);
        }
    }

    /**
     * Icon fields hold drawable ids passed to setImageResource; the refund icon is shown whenever
     * refundIcon is non-zero, which includes the -1 default.
     */
    public static class PaymentRow extends Row {
        public int declineIcon;
        public String declineDescription;
        public String last4Description;
        public String last4Digits;
        public String paymentTypeDescription;
        public int paymentTypeIcon;
        public String refundDescription;
        public int refundIcon;

        public PaymentRow() {
            super(RowType.PAYMENT);
            this.paymentTypeIcon = -1;
            this.refundIcon = -1;
            this.declineIcon = -1;
        }
    }

    /**
     * Image sources are tried in order: imageData as Base64, then imageUrl, then a placeholder
     * made from title.
     */
    public static class ProductRow extends Row {
        public BigDecimal amount;
        public String imageData;
        public String imageUrl;
        public int quantity;

        public ProductRow() {
            super(RowType.PROD_INFO);
        }
    }

    public static class ReceiptSectionRow extends Row {
        public ReceiptSectionRow() {
            super(RowType.RECEIPT);
        }
    }

    /**
     * A textSize below zero, as with the -1 default, makes the binder use the
     * order_summary_section_default dimension instead; sizes are in pixels.
     */
    public static abstract class Row implements Serializable {
        public String description;
        public float textSize = -1.0f;
        public String title;
        public final RowType type;

        public Row(RowType type) {
            this.type = type;
        }
    }

    /**
     * valueTextSize follows the same negative-means-default rule as textSize.
     */
    public static class TextRow extends Row {
        public String valueDescription;
        public String value;
        public float valueTextSize = -1.0f;

        public TextRow() {
            super(RowType.TEXT);
        }

        public TextRow(RowType type) {
            super(type);
        }
    }

    public static class CartItemViewHolder extends ViewHolder {
        public ImageView thumbnail;
        public TextView quantityView;
        public TextView totalView;

        public CartItemViewHolder() {
        }
    }

    public static class EntryModeViewHolder extends ViewHolder {
        public ImageView contactlessIcon;
        public TextView entryModeText;

        public EntryModeViewHolder() {
        }
    }

    public static class PaymentViewHolder extends ViewHolder {
        public TextView last4View;
        public ImageView paymentTypeView;
        public ImageView refundView;
        public ImageView declineView;

        public PaymentViewHolder() {
        }
    }

    public static class ReceiptViewHolder extends ViewHolder {
        public ReceiptViewHolder() {
        }
    }

    public static class TextViewHolder extends ViewHolder {
        public TextView valueView;

        public TextViewHolder() {
        }
    }

    /**
     * labelView is filled from R.id.label unless the row type's own case already set it.
     */
    public static abstract class ViewHolder {
        public TextView labelView;

        public ViewHolder() {
        }
    }

    public static class SectionHeaderViewHolder {
        public TextView headerView;

        public SectionHeaderViewHolder() {
        }
    }

    public HistoryDetailsAdapter(Mode mode) {
        this.mode = mode;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((Section) this.sections.get(groupPosition)).rows.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Example: group 1, child 3 gives 2 * 3 = 6.
        return (groupPosition + 1L) * childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The row type ordinal is the view type, and it stays below getChildTypeCount because that
        // count is the number of RowType constants.
        return ((Row) getChild(groupPosition, childPosition)).type.ordinal();
    }

    @Override
    public int getChildTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range group reports no children instead of throwing; the other lookups index
        // sections directly.
        if (this.sections.size() <= groupPosition) {
            return 0;
        }
        return ((Section) this.sections.get(groupPosition)).rows.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.sections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        SectionType type = ((Section) this.sections.get(groupPosition)).headerType;
        // A null header type is reported as NONE, matching the layout getGroupView inflates for
        // it.
        return type == null ? SectionType.NONE.ordinal() : type.ordinal();
    }

    @Override
    public int getGroupTypeCount() {
        return SectionType.values().length;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int i;
        Row row = (Row) getChild(groupPosition, childPosition);
        ViewHolder holder;
        // A new view is inflated from the row type's layout and its holder is built by type; a
        // recycled view brings its holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), row.type.layoutRes, null);
            holder = null;
            switch (row.type) {
                case PROD_INFO:
                    CartItemViewHolder cartHolder = new CartItemViewHolder();
                    holder = cartHolder;
                    cartHolder.thumbnail = (ImageView) convertView.findViewById(R.id.cart_list_item_thumbnail);
                    cartHolder.quantityView = (TextView) convertView.findViewById(R.id.cart_list_item_quantity);
                    cartHolder.totalView = (TextView) convertView.findViewById(R.id.cart_list_item_total);
                    // Product rows take their label from the cart title view, so the generic label
                    // lookup below is skipped for them.
                    holder.labelView = (TextView) convertView.findViewById(R.id.cart_list_item_title);
                    break;
                case ENTRY_MODE:
                    EntryModeViewHolder entryHolder = new EntryModeViewHolder();
                    holder = entryHolder;
                    entryHolder.contactlessIcon = (ImageView) convertView.findViewById(R.id.entry_mode_contactless);
                    entryHolder.entryModeText = (TextView) convertView.findViewById(R.id.entry_mode_text);
                    break;
                case PAYMENT:
                    PaymentViewHolder paymentHolder = new PaymentViewHolder();
                    holder = paymentHolder;
                    paymentHolder.last4View = (TextView) convertView.findViewById(R.id.last4Digits);
                    paymentHolder.paymentTypeView = (ImageView) convertView.findViewById(R.id.payment_type);
                    paymentHolder.refundView = (ImageView) convertView.findViewById(R.id.refund_type);
                    paymentHolder.declineView = (ImageView) convertView.findViewById(R.id.decline);
                    break;
                case TEXT:
                case DATE:
                    TextViewHolder textHolder = new TextViewHolder();
                    holder = textHolder;
                    textHolder.valueView = (TextView) convertView.findViewById(R.id.value);
                    break;
                case RECEIPT:
                    holder = new ReceiptViewHolder();
                    break;
            }
            // Fills labelView from R.id.label for the types whose case left it unset.
            if (!(holder == null || holder.labelView != null || convertView == null)) {
                holder.labelView = (TextView) convertView.findViewById(R.id.label);
            }
            convertView.setTag(holder);
        } else {
            // Relies on the recycled view having been built for the same row type, as reported by
            // getChildType.
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
            switch (row.type) {
                case PROD_INFO:
                    CartItemViewHolder cartHolder2 = (CartItemViewHolder) holder;
                    ProductRow productRow = (ProductRow) row;
                    cartHolder2.labelView.setContentDescription("textView_product_name_" + childPosition);
                    cartHolder2.quantityView.setText(Integer.toString(productRow.quantity));
                    cartHolder2.quantityView.setContentDescription("textView_product_quantity_" + childPosition);
                    // Example: an amount of 12.5 with no decimalFormat shows "12.5".
                    String amount = this.decimalFormat != null ? this.decimalFormat.format(productRow.amount) : productRow.amount.toPlainString();
                    cartHolder2.totalView.setText(amount);
                    cartHolder2.totalView.setContentDescription("textView_product_amount_" + childPosition);
                    if (this.mode == Mode.TOTAL_ITEMS_LIST_FRAGMENT) {
                        cartHolder2.totalView.setTypeface(ResourceUtils.normalTypeface);
                        cartHolder2.totalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.F1));
                    }
                    // Clearing the tag first makes any download still running for this view's
                    // previous row drop its result.
                    cartHolder2.thumbnail.setTag(null);
                    if (!TextUtils.isEmpty(productRow.imageData)) {
                        // Flag 0 is Base64.DEFAULT; inline image data takes priority over the URL.
                        byte[] imageBytes = Base64.decode(productRow.imageData.getBytes(), 0);
                        cartHolder2.thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    } else if (!TextUtils.isEmpty(productRow.imageUrl)) {
                        BitmapLoadTask loadTask = new BitmapLoadTask(cartHolder2.thumbnail);
                        // The tag is set before execute so onPostExecute can recognise this task
                        // as the current one, and the old image is cleared until the download
                        // ends.
                        cartHolder2.thumbnail.setTag(loadTask);
                        cartHolder2.thumbnail.setImageDrawable(null);
                        loadTask.execute(new String[]{productRow.imageUrl});
                    } else if (!TextUtils.isEmpty(productRow.title)) {
                        cartHolder2.thumbnail.setImageDrawable(ResourceUtils.createPlaceholder(parent.getContext(), productRow.title));
                    } else {
                        cartHolder2.thumbnail.setImageDrawable(null);
                    }
                    cartHolder2.thumbnail.setContentDescription("imageView_product_image_" + childPosition);
                    break;
                case ENTRY_MODE:
                    EntryModeViewHolder entryHolder2 = (EntryModeViewHolder) holder;
                    EntryModeRow entryModeRow = (EntryModeRow) row;
                    entryHolder2.labelView.setText(entryModeRow.title);
                    float textSize = entryModeRow.textSize;
                    // The negated comparison also catches NaN; a size of exactly zero is kept.
                    if (!(0.0f <= textSize)) {
                        textSize = parent.getResources().getDimension(R.dimen.order_summary_section_default);
                    }
                    entryHolder2.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textSize = entryModeRow.valueTextSize;
                    if (!(0.0f <= textSize)) {
                        textSize = parent.getResources().getDimension(R.dimen.order_summary_section_default);
                    }
                    entryHolder2.entryModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // The hidden view is made INVISIBLE, not GONE, so it still takes up its space
                    // in the row.
                    if (entryModeRow.isContactless) {
                        entryHolder2.contactlessIcon.setVisibility(View.VISIBLE);
                        entryHolder2.contactlessIcon.setContentDescription(entryModeRow.contactlessDescription);
                        entryHolder2.entryModeText.setVisibility(View.INVISIBLE);
                    } else {
                        entryHolder2.contactlessIcon.setVisibility(View.INVISIBLE);
                        entryHolder2.entryModeText.setVisibility(View.VISIBLE);
                        entryHolder2.entryModeText.setText(entryModeRow.value);
                        entryHolder2.entryModeText.setContentDescription(entryModeRow.description);
                    }
                    // These run after the branch, so entryModeText ends up with valueDescription
                    // rather than the description set above.
                    entryHolder2.contactlessIcon.setContentDescription(entryModeRow.contactlessDescription);
                    entryHolder2.entryModeText.setContentDescription(entryModeRow.valueDescription);
                    break;
                case PAYMENT:
                    PaymentViewHolder paymentHolder2 = (PaymentViewHolder) holder;
                    PaymentRow paymentRow = (PaymentRow) row;
                    float paymentLabelTextSize = paymentRow.textSize;
                    if (!(0.0f <= paymentLabelTextSize)) {
                        paymentLabelTextSize = parent.getResources().getDimension(R.dimen.order_summary_section_default);
                    }
                    paymentHolder2.labelView.setText(paymentRow.title);
                    paymentHolder2.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paymentLabelTextSize);
                    paymentHolder2.last4View.setText(paymentRow.last4Digits);
                    paymentHolder2.last4View.setTextSize(TypedValue.COMPLEX_UNIT_PX, paymentLabelTextSize);
                    paymentHolder2.last4View.setContentDescription(paymentRow.last4Description);
                    paymentHolder2.paymentTypeView.setImageResource(paymentRow.paymentTypeIcon);
                    paymentHolder2.paymentTypeView.setContentDescription(paymentRow.paymentTypeDescription);
                    paymentHolder2.refundView.setImageResource(paymentRow.refundIcon);
                    paymentHolder2.refundView.setContentDescription(paymentRow.refundDescription);
                    ImageView refundView = paymentHolder2.refundView;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, so a row with refundIcon 0 keeps
                    // the space of a hidden refund icon.
                    if (paymentRow.refundIcon != 0) {
                        i = 0;
                    } else {
                        i = 4;
                    }
                    refundView.setVisibility(i);
                    paymentHolder2.declineView.setImageResource(paymentRow.declineIcon);
                    paymentHolder2.declineView.setContentDescription(paymentRow.declineDescription);
                    break;
                case TEXT:
                case DATE:
                    TextViewHolder textHolder2 = (TextViewHolder) holder;
                    TextRow textRow = (TextRow) row;
                    textHolder2.labelView.setText(textRow.title);
                    float labelTextSize = textRow.textSize;
                    if (!(0.0f <= labelTextSize)) {
                        labelTextSize = parent.getResources().getDimension(R.dimen.order_summary_section_default);
                    }
                    textHolder2.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
                    textHolder2.valueView.setText(textRow.value);
                    textHolder2.valueView.setContentDescription(textRow.valueDescription);
                    float valueTextSize = textRow.valueTextSize;
                    if (!(0.0f <= valueTextSize)) {
                        valueTextSize = parent.getResources().getDimension(R.dimen.order_summary_section_default);
                    }
                    textHolder2.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
                    if (row.type == RowType.DATE) {
                        // Posted to the parent so it runs after the row is laid out; the row view
                        // itself is the container whose children are measured.
                        parent.post(new TextFitRunnable(textHolder2.valueView, (ViewGroup) convertView));
                    }
                    break;
                case RECEIPT:
                    ((ReceiptViewHolder) holder).labelView.setContentDescription(((ReceiptSectionRow) row).description);
                    break;
            }
            // Runs for every type after the switch, so the label shows row.title for product and
            // receipt rows too.
            holder.labelView.setText(row.title);
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SectionType type;
        Section section = (Section) this.sections.get(groupPosition);
        // A null header type falls back to NONE, whose layout has no header text to fill.
        if (section.headerType == null) {
            type = SectionType.NONE;
        } else {
            type = section.headerType;
        }
        SectionHeaderViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), type.layoutRes, null);
            holder = new SectionHeaderViewHolder();
            convertView.setTag(holder);
            // Only types with a title look up header_text; for NONE headerView stays null and is
            // not touched below.
            switch (type) {
                case DETAILS:
                case RECEIPT:
                case ORDER_SUMMARY:
                case CART_ITEMS:
                    holder.headerView = (TextView) convertView.findViewById(R.id.header_text);
                    break;
            }
        }
        // Read from the tag again so a recycled view, built for the same group type, uses its
        // existing holder.
        holder = (SectionHeaderViewHolder) convertView.getTag();
        switch (type) {
            case DETAILS:
                holder.headerView.setContentDescription("historydetails_section_details");
                break;
            case ORDER_SUMMARY:
                holder.headerView.setContentDescription("historydetails_section_order_summary");
                break;
            case CART_ITEMS:
                holder.headerView.setContentDescription("historydetails_section_cart_items");
                break;
            case RECEIPT:
                holder.headerView.setContentDescription("historydetails_section_receipt");
                break;
        }
        if (type != SectionType.NONE) {
            holder.headerView.setVisibility(View.VISIBLE);
            // headerType is non-null here because a null one was turned into NONE above.
            holder.headerView.setText(section.headerType.titleRes);
        }
        if (type == SectionType.CART_ITEMS) {
            // Cart items show a down arrow when expanded and a right arrow when collapsed.
            holder.headerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.down_arrow_gray : R.drawable.right_arrow_gray, 0);
        }
        return convertView;
    }
}
