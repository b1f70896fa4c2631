/*
 * Base fragment that puts a cart button with a total label into the options menu and routes its
 * clicks. onCreate asks for an options menu, and onCreateOptionsMenu then installs the button.
 * With a presenter attached, clicks open receipt options. Without one, clicks toggle cart
 * visibility through the host activity cast in onAttach. amountView is only bound once the menu is
 * built, so earlier showMessage calls do nothing.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;

import java.math.BigDecimal;

public abstract class BaseOrderSummaryFragment<P extends CheckoutView> extends BaseFragment implements CartView<P> {
    public TextView amountView;
    public CheckoutView presenter;
    public OrderSummaryListener listener;

    public void onCartClicked(View v) {
        // BigDecimal.compareTo ignores scale, so a zero with another scale, such as 0.00, is
        // treated as zero and hides the cart.
        boolean current = listener.getReaderConnection().pendingAmount.compareTo(BigDecimal.ZERO) != 0;
        listener.setCartVisible(current);
    }

    @Override
    public void showMessage(String message) {
        if (amountView != null) {
            this.amountView.setText(message);
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        this.listener.setCartVisible(visible);
    }

    @Override
    public void attachPresenter(P presenter) {
        this.presenter = presenter;
    }

    /**
     * The listener parameter shadows the listener field, so clicks go to the passed callback and
     * not to the host. Inflating only when the item is missing keeps repeated menu creation from
     * adding a second cart item.
     */
    public final void addCartMenuItem(Menu menu, MenuInflater inflater, View.OnClickListener listener) {
        if (menu != null && inflater != null) {
            if (menu.findItem(R.id.show_order_summary) == null) {
                inflater.inflate(R.menu.order_summary, menu);
            }

            MenuItem item = menu.findItem(R.id.show_order_summary);
            if (item != null) {
                View actionView = item.getActionView();
                actionView.setOnClickListener(listener);
                // Cached so showMessage can write into the menu's total text.
                this.amountView = (TextView) actionView.findViewById(R.id.menu_action_item_cart_total_text);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener = (OrderSummaryListener) context;
        } catch (ClassCastException ex) {
            // Rethrown with the context in the message, so a host without the interface fails at
            // attach time.
            throw new ClassCastException(context + " must implement " + OrderSummaryListener.class);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this, onCreateOptionsMenu is never called and the cart item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.presenter != null) {
            this.addCartMenuItem(menu, inflater, v -> {
                presenter.showReceiptOptions();
            });
            // Called on every menu creation while a presenter is attached, right after the cart
            // item is set up.
            presenter.showError();
        } else {
            this.addCartMenuItem(menu, inflater, this::onCartClicked);
            // Without a presenter, the total label shows the host's session id and not an amount.
            showMessage(listener.getSessionId());
        }
    }

    public interface OrderSummaryListener extends BaseFragment.ScreenHost {
        void setCartVisible(boolean visible);
    }
}
