/*
 * Shows a cart order summary: a header, a back button that dismisses the dialog, and an embedded
 * TotalItemsFragment when the layout has a container for it. The right button is hidden, and the
 * tip option comes from the ARGKEY_SHOWTIP argument.
 */
package app.payment.tender;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;

/**
 * Displays a summary of the items in the cart.
 */
public final class CartItemsListDialog extends BaseDialogFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create layout for this dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_cart_items_list, container, false);
        // Only the back button closes the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        if (null != view)
        {
            View left = view.findViewById(R.id.actionbar_button_left);
            left.setOnClickListener(ThrottledClickListener.wrap(this));
            left.setVisibility(View.VISIBLE);

            setHeaderText(view, R.string.cart_dialog_ordersummary_title, null);
            // INVISIBLE keeps the right button's space in the header.
            view.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);

            // Show the item list only when the layout has a container for it
            if (null != view.findViewById(R.id.dialog_fragment_cart_items_listview_container))
            {
                // The arguments must be set; a missing ARGKEY_SHOWTIP key reads as false.
                addFragment(R.id.dialog_fragment_cart_items_listview_container,
                    TotalItemsFragment.newInstance(true,getArguments().getBoolean("ARGKEY_SHOWTIP")), false, -1, -1, -1, -1, false);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Clicks from any other view are ignored.
        if (R.id.actionbar_button_left == view.getId())
        {
            dismiss();
        }
    }
}
