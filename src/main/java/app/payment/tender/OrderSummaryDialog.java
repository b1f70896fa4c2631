package app.payment.tender;

import android.content.Context;

import app.device.AnalyticsTracker;
import app.history.dialog.base.BaseDialogFragment;
import app.history.dialog.base.DiscountDialogFragment;
import app.settings.flags.variant.TaggedFlags;
import app.util.StringUtils;

public final class OrderSummaryDialog extends DiscountDialogFragment
{

    public Listener listener;

    @Override
    public void onDiscountChanged(TaggedFlags item) {
        // Marked before the chosen discount is handed to the host; the review reports it as
        // Discount_Changed when Next is pressed.
        AnalyticsTracker.INSTANCE.isOffline = Boolean.TRUE;
        listener.onCartItemChosen(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // The host must implement Listener; otherwise the exception names the context.
            this.listener = (Listener)context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(StringUtils.concatObjects(context,new StringBuilder()," must implement ",Listener.class));
        }
    }

    public interface Listener extends BaseDialogFragment.DialogHost
    {

        /**
         * Called when an item is chosen
         *
         * @param cartItem
         */
        void onCartItemChosen(TaggedFlags cartItem);
    }
}
