package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;

/**
 * Container for the cart items and keypad.
 */
public final class CartFragment extends BaseFragment {

    /**
     * This method returns the screen title.
     *
     * @param context The context of the calling object
     */
    @Override
    public String getScreenTitle(Context context) {
        return context.getResources().getString(R.string.cart_title);
    }

    /**
     * Looks up the keypad fragment in its container.
     *
     * @return 'NewSaleKeypadFragment' object
     */
    public NewSaleKeypadFragment getKeypadFragment() {
        // The cast fails if the container holds a fragment of another type.
        return (NewSaleKeypadFragment) getChildFragmentManager().findFragmentById(R.id.fragment_cart_keypad_container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null here because onCreateView always returns the inflated layout.
        View view = getView();
        // Re-use the cart items listview fragment
        if (view.findViewById(R.id.fragment_cart_cart_items_listview_container) != null)
            showChildFragment(R.id.fragment_cart_cart_items_listview_container,
                    CartItemsFragment.newInstance(true), false);

        // Put a new sale keypad in the layout
        if (savedInstanceState == null) {
            // Runs only on first creation, so a keypad restored from saved state is not added a
            // second time.
            if (view.findViewById(R.id.fragment_cart_keypad_container) != null)
                showChildFragment(R.id.fragment_cart_keypad_container, new NewSaleKeypadFragment(), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_cart, container, false);
    }
}
