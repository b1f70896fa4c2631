/*
 * Supplies rows for a sticky-header list of transaction records. Each row shows the local time, a
 * payment type icon, an amount, an error or upload indicator, and a refund icon. Each header shows
 * the record's day. Headers are grouped by a numeric id built from the record's day in its own
 * display time zone. Card brand lookup and amount formatting go through the screen host of the
 * listener, which is cast to HistoryFragment, so a non-null listener must be one.
 */
package app.history.dialog.detail;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.AutoResizeTextView;

import app.device.DateTimeHelper;
import app.device.ResourceUtils;
import app.data.payment.TransactionRecord;
import app.main.PaymentApplication;
import app.money.imaging.DateFormats;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.roam.types.CardBrand;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for transaction history items with headers.
 * Header rows have the date when the transaction occurred.
 */

public final class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Declares no methods; getView casts it to HistoryFragment to reach that fragment's host.
     */
    public interface HistoryActions { }

    public static class HistoryItemViewHolder {
        public ImageView typeIcon;
        public ImageView statusIcon;
        public TextView timeText;
        public ImageView errorIcon;
        public AutoResizeTextView amountText;
    }

    public static class HeaderViewHolder {
        public TextView dateText;
    }

    public final LayoutInflater inflater;

    /**
     * Kept as given and read by position on every call, so counts and rows follow the list's
     * current contents.
     */
    public final List<TransactionRecord> items;

    /**
     * Owner of the list, used to look up card brands and format amounts.
     */
    public final HistoryActions listener;

    /**
     * Shown as the time text when the converted time string is empty.
     */
    public final String notApplicableLabel;

    /**
     * Creates a history item adapter.
     */
    public HistoryAdapter(final Context context,
                          final HistoryActions listener,
                          final List<TransactionRecord> items) {

        super();

        this.items = items;

        this.listener = listener;
        this.inflater = LayoutInflater.from(context);

        final Resources res = context.getResources();
        notApplicableLabel = res.getString(R.string.history_rowlabel_datenotapplicable);
    }

    /**
     * Header id of a row: its date as yyyyMMdd in the transaction's time zone.
     */
    @Override
    public long getHeaderId(final int position) {
        // Builds the id from the day: the timestamp is parsed, formatted as yyyyMMdd and read as a
        // long. Rows on the same local day share an id, and later days give larger numbers.
        final TransactionRecord item = items.get(position);

        final String fmt = "yyyyMMdd";
        final SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        final String timeZone = item.getDisplayTimezone();
        // A record with no display time zone uses the device default, so its day can differ from
        // one stored with a zone.
        sdf.setTimeZone(timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault());

        // Stays 0 when parsing fails, so every unparseable record falls under one shared header
        // id.
        long date = 0;

        try {
            final Date d = DateFormats.getTimestampParser().parse(item.getDisplayTimestamp());
            date = Long.parseLong(sdf.format(d));
        }
        catch (final ParseException e) {
            Logger.logException("getTimestampDateHeader", e);
        }

        return date;
    }

    /**
     * Header view of a row, showing its date.
     */
    @Override
    public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
        HeaderViewHolder viewHolder;
        View view;

        // Same recycling pattern as the rows: a new header is inflated only when none is passed
        // in, and its holder travels in the tag.
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.history_list_item_header, parent, false);
            viewHolder.dateText = view.findViewById(R.id.listitem_history_header_date);
            view.setTag(viewHolder);
            viewHolder.dateText.setContentDescription("history_header_date_position_" + position);
        }
        else {
            view = convertView;
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        final TransactionRecord item = items.get(position);

        // Formats the full day name and date in the record's own time zone, with US English names
        // whatever the device locale.
        final String dateString = DateTimeHelper.convertTimeZone(
                item.getDisplayTimestamp(),
                item.getDisplayTimezone(),
                "EEEE, MMMM dd, yyyy",
                Locale.US);

        viewHolder.dateText.setText(dateString);
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are list positions, so they follow the order of items rather than the records
        // themselves.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final Context context = parent.getContext();

        final View view;
        final HistoryItemViewHolder viewHolder;

        // A row is inflated only when none is recycled, and its holder is cached in the tag;
        // recycled rows reuse both.
        if (convertView == null) {
            final LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            viewHolder = new HistoryItemViewHolder();
            view = inflater.inflate(R.layout.history_list_item, parent, false);

            viewHolder.typeIcon = view.findViewById(R.id.image_paymenttype);
            viewHolder.statusIcon = view.findViewById(R.id.image_paymentstatus);
            viewHolder.errorIcon = view.findViewById(R.id.image_paymenterror);

            view.setTag(viewHolder);

            viewHolder.timeText = view.findViewById(R.id.text_time);
            viewHolder.amountText = view.findViewById(R.id.text_amount);

        }
        else {
            view = convertView;
            viewHolder = (HistoryItemViewHolder) view.getTag();
        }

        // Content descriptions are set on every bind, so a recycled row carries its current
        // position rather than the one it was created for.
        view.findViewById(R.id.history_txn_row)
                .setContentDescription("history_item_position_" + position);
        viewHolder.amountText.setContentDescription("history_item_amount_position_" + position);
        viewHolder.timeText.setContentDescription("history_item_amount_time_" + position);

        final TransactionRecord item = items.get(position);

        // Formats just the hour and minute with AM/PM, in the record's display time zone.
        final String timeString
                = DateTimeHelper.convertTimeZone(
                item.getDisplayTimestamp(),
                item.getDisplayTimezone(),
                "hh:mm a",
                Locale.US);

        if (!TextUtils.isEmpty(timeString)) {
            viewHolder.timeText.setText(timeString);
        }
        else {
            viewHolder.timeText.setText(notApplicableLabel);
        }

        // Set status and payment type icons

        int visibility;

        // Cash gets the cash icon and card methods a brand logo. Any other method hides the type
        // icon, and that visibility carries into the error icon below.
        switch (item.getPaymentMethod()) {

            case Cash:
                viewHolder.typeIcon.setImageResource(R.drawable.cash);
                visibility = View.VISIBLE;
                break;

            case Credit: case Debit:
            case GiftCard:
                // Card brand from the record, else looked up from the masked card number.
                CardBrand brand
                        = CardBrand.fromString(item.authCode);
                // The brand from the record wins. The masked card number is looked up only when
                // that gives UNKNOWN, the number is non-empty and a listener exists.
                if (brand == CardBrand.UNKNOWN
                        && !TextUtils.isEmpty(item.maskedCardNumber)
                        && listener != null) {

                    brand = ((HistoryFragment) listener).listener
                                .getCardBrand(item.maskedCardNumber);
                }

                viewHolder.typeIcon.setImageResource(ResourceUtils.getCardLogoRes(brand));
                visibility = View.VISIBLE;
                break;

            default:
                visibility = View.INVISIBLE;
                break;
        }

        viewHolder.typeIcon.setVisibility(visibility);


        // Approved records show totalAmount; all others show authorizedAmount. Either string is
        // parsed as a BigDecimal and formatted by the host together with the masked PAN.
        try {
            BigDecimal authorizedAmount;
            if (item.isApproved()) {
                authorizedAmount = new BigDecimal(item.totalAmount);
            }else{
                authorizedAmount = new BigDecimal(item.authorizedAmount);
            }
            // With no listener or no host, the amount text is not set in this pass.
            if (listener != null) {
                final String pan = item.maskedPan;
                final TextView textView = viewHolder.amountText;
                final BaseFragment.ScreenHost host = ((HistoryFragment) listener).listener;
                if (host != null) {
                    textView.setText(host.formatAmountWithCurrency(authorizedAmount, pan));
                }
            }
        }
        catch (final Exception e) {
            Logger.logException(PaymentApplication.TAG, e);
            viewHolder.amountText.setText(item.authorizedAmount);
        }

        // A declined record, or one with response code 0012, always shows the visible decline
        // icon.
        if (item.isDeclined() || "0012".equals(item.responseCode)) {
            viewHolder.errorIcon.setImageResource(R.drawable.decline);
            visibility = View.VISIBLE;
        }
        else {
            // The error icon keeps the payment type icon's visibility unless hidden here.
            if (item.hasPostAuthInfo) {
                viewHolder.errorIcon.setImageResource(
                        R.drawable.upload_post_auth_indicator);
            }
            else if (!item.storedWhileOffline) {
                visibility = View.INVISIBLE;
            }
            else {
                // Stored-offline records show the upload indicator when clientReference is null
                // and the alert indicator otherwise. For example, an offline cash record with no
                // clientReference shows the upload icon visibly, while the same record with an
                // unknown payment method sets the icon but leaves it invisible.
                viewHolder.errorIcon.setImageResource(item.clientReference == null
                        ? R.drawable.upload_indicator
                        : R.drawable.alert_indicator);
            }
        }

        // The visibility here is either the forced value from the branches above or the one
        // inherited from the payment type switch.
        viewHolder.errorIcon.setVisibility(visibility);

        // Only the refund transaction types show the refund status icon.
        switch (item.getTransactionType()) {
            case Refund:
            case RefundAgainstTransaction:
                visibility = View.VISIBLE;
                viewHolder.statusIcon.setImageResource(R.drawable.refund);
                break;

            default:
                visibility = View.INVISIBLE;
                break;
        }

        // Reassigned by the switch above, so the refund icon never inherits the error icon's
        // visibility.
        viewHolder.statusIcon.setVisibility(visibility);

        return view;
    }
}
