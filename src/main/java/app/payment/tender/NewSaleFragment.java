/*
 * Drives the new-sale screen: a two-page ViewPager holds a product catalogue and a cart page whose
 * embedded keypad collects a free amount, while a header shows the cart count and subtotal. The
 * activity, cast to NewSaleHost in onAttach, supplies totals, limits and lock state and receives
 * every navigation request. onResume pulls fresh totals, subscribes to the reader connection's
 * refresh callback and registers two dialog listeners on ShownEventBus; onPause and onStop remove
 * them. The next button runs advance(), which checks the keypad amount, cart count, amount due and
 * credit threshold in that order before choosing a host callback.
 */
package app.payment.tender;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.TintableImageView;

import app.money.imaging.Logger;
import app.data.payment.PaymentTransaction;
import app.device.ShownEventBus;
import app.reader.ui.BaseFragment;
import app.reader.ui.ClickListenerWrapper;
import app.reader.ui.ThrottledClickListener;

import java.math.BigDecimal;

/**
 * Host component for the initial 'New Sale' cart processing view.
 */
public final class NewSaleFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /** Debug tag. */
    public static final String TAG = NewSaleFragment.class.getSimpleName();

    /**
     * Bundle key for the pager position written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String SAVEKEY_PAGE_NUMBER = "SAVEKEY_PAGE_NUMBER";

    /**
     * Dialog tags; each also keys a listener this fragment registers on ShownEventBus in onResume,
     * so the dialog's outcome is routed back here.
     */
    private static final String DIALOG_CLEAR_CART = "DIALOG_CLEAR_CART";
    private static final String DIALOG_CARTADDLASTITEM = "DIALOG_CARTADDLASTITEM";

    /**
     * Request code passed with the location permission request in onResume.
     */
    private static final int REQUEST_GPS_PERMISSIONS = 412;

    /**
     * Pager positions; they must match the order in SalePagerAdapter.getItem and the indicator
     * handling in selectPage.
     */
    private static final int PRODUCTS_PAGE_INDEX = 0;
    private static final int CART_PAGE_INDEX = 1;
    
    /**
     * Pager position last selected or restored; it defaults to the cart page (1) when there is no
     * saved state.
     */
    public int pageNumber;
    
    public TintableImageView indicatorLeft;
    public TintableImageView indicatorRight;
    
    public ViewPager pager;
    public View nextButton;
    public TextView cartCounter;
    public TextView subtotalValue;

    /**
     * Credit limit read once from the host in onActivityCreated; refreshTotals and advance warn
     * when the amount due exceeds it while payment is allowed.
     */
    public BigDecimal threshold;

    /**
     * Host activity, set in onAttach; most methods dereference it without a check, so they assume
     * the fragment is attached.
     */
    public NewSaleHost listener;
    
    /**
     * Last count passed to showCartCount; advance treats zero as an empty cart.
     */
    public int cartItemCount;
    
    /**
     * Registered with the reader connection in onResume and removed in onPause, so totals refresh
     * only while the screen is in the foreground.
     */
    public final PaymentTransaction.RefreshListener refreshListener = new PaymentTransaction.RefreshListener() {
        @Override
        public void onRefresh() {
            refreshTotals();
        }
    };

	/**
	 * Amount due as last read by refreshTotals; it is separate from the keypad's own entered
	 * amount.
	 */
	public BigDecimal amount = BigDecimal.ZERO;
	
	/**
	 * Zeroes the keypad's entry and redraws it. If getFragment gives no cart page, the instanceof
	 * test fails and nothing happens; the amount due field is left as is.
	 */
	public final void clearAmount() {
	    Fragment frag = adapter.getFragment(CART_PAGE_INDEX);
        if (frag instanceof CartFragment) {
            NewSaleKeypadFragment keypad = ((CartFragment)frag).getKeypadFragment();
            keypad.amount = BigDecimal.ZERO;
            keypad.updateAmountText();
        }
	}
    
    public SalePagerAdapter adapter;

    /**
     * Decides the next step. A non-zero keypad entry wins and goes to payment; otherwise an empty
     * cart, then a zero amount due, then an amount over the threshold (when payment is allowed)
     * each stop with their own host callback, and only when all pass does the sale move on.
     * Example: no keypad entry, 3 items, amount due 150 against a threshold of 100 with payment
     * allowed gives showLimitWarning.
     */
    public final void advance() {
        Fragment frag = adapter.getFragment(CART_PAGE_INDEX);
        final boolean hasEnteredAmount = 
            ((frag instanceof CartFragment) && 
                ((CartFragment)frag).getKeypadFragment().amount.compareTo(BigDecimal.ZERO) != 0);
        
        if (hasEnteredAmount) {
            listener.openPayment();
        }
        else if (cartItemCount == 0) {
            listener.onCartEmpty();
        }
        else {
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                listener.onZeroAmount();
            }
            else if (listener.isPaymentAllowed() && amount.compareTo(threshold) > 0) {
                listener.showLimitWarning();
            }
            else {
                listener.advanceToNext();
            }
        }
    }
    
    /**
     * Pages are built with the child fragment manager, so they are nested under this fragment:
     * the products page and the cart page with the keypad.
     */
    public class SalePagerAdapter extends RegisteredFragmentPagerAdapter {
        public SalePagerAdapter() {
            super(NewSaleFragment.this.getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds a catalogue page; any other position builds a new cart page.
            return position == PRODUCTS_PAGE_INDEX ? new CatalogFragment2() : new CartFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
    
    /**
     * Callbacks for the view to trigger in the structural host.
     */
    public interface NewSaleHost extends BaseFragment.ScreenHost {
        BigDecimal getAmountDue();
        BigDecimal getCreditLimit();

        /**
         * Clears the current sale after the user confirmed clearing the cart.
         */
        void resetSale();
        
        /**
         * Moves the sale flow on to the next step.
         */
        void advanceToNext();
        
        void onCheckout();

        /**
         * Continues with the amount entered on the keypad.
         */
        void openPayment();

        /**
         * Shows the cart items.
         */
        void openCart();

        void showLimitWarning();
        void onCartEmpty();
        void onZeroAmount();
        void onNoItemsToClear();

        boolean isLocked();
        boolean isPaymentAllowed();

        int getCartCount();

        void setSaleReference(String saleRef);
        
        /** Formats the supplied amount for use in views. */
        String formatAmount2(BigDecimal amount);
    }
    
    /**
     * Records the count for advance and updates the badge; counts of 100 or more show "99+", so 99
     * shows "99" and 120 shows "99+". The badge may not be set yet, hence the null check.
     */
    public final void showCartCount(int count) {
        cartItemCount = count;
        
        if (cartCounter != null) {
            cartCounter.setText(count < 100 ? Integer.toString(count) : "99+");
        }
    }
    
    //// LIFECYCLE METHODS ///
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated", Logger.LogLevel.DEBUG);
        
        // Runs after onAttach, so the host is available; refreshTotals in onResume compares
        // against this value.
        threshold = listener.getCreditLimit();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG, "onAttach", Logger.LogLevel.DEBUG);

        // The hosting context must implement NewSaleHost; any other context fails at once with a
        // message naming the required interface.
        try {
            listener = (NewSaleHost)context;
        } 
        catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + NewSaleHost.class);
        }
    }
    
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        
        // Clearing asks for confirmation only when the cart holds items; the DIALOG_CLEAR_CART tag
        // lets the bus listener registered in onResume finish the reset.
        if (id == R.id.newsale_button_clearcart) {
            if (cartItemCount > 0) {
                listener.showDialog(getString(R.string.cart_alert_confirmclear_title),
                        getString(R.string.cart_alert_confirmclear_message),
                        getString(R.string.common_button_yes), 
                        getString(R.string.common_button_no), 
                        true, DIALOG_CLEAR_CART);
            }
            else {
                listener.onNoItemsToClear();
            }
        }
        else if (id == nextButton.getId()) {
            // While the host reports a locked state, the next button goes to checkout instead of
            // running the checks in advance.
            if (listener.isLocked()) {
                listener.onCheckout();
            }
            else {
                advance();
            }
        }
        else if (id == indicatorLeft.getId()) {
            // The indicators jump straight to the products (0) or cart (1) page; onPageSelected
            // then updates their activated state.
            pager.setCurrentItem(0);
        }
        else if (id == indicatorRight.getId()) {
            pager.setCurrentItem(1);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater unused, ViewGroup container, 
            Bundle savedState)
    {
        Logger.log(TAG, "onCreateView", Logger.LogLevel.DEBUG);
        View root = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_new_sale, container, false);
		
        // A restored state brings back the saved page; a fresh screen opens on the cart page.
        if (savedState != null) {
            pageNumber = savedState.getInt(SAVEKEY_PAGE_NUMBER); 
        }
        else {
            pageNumber = 1; 
        }
        
        indicatorLeft = (TintableImageView)root.findViewById(R.id.newsale_viewpager_indicatorleft);
        indicatorRight = (TintableImageView)root.findViewById(R.id.newsale_viewpager_indicatorright);
        
        indicatorLeft.setOnClickListener(ThrottledClickListener.wrap(this));
        indicatorRight.setOnClickListener(ThrottledClickListener.wrap(this));
        
        // This container is looked up and may be absent from the inflated layout; only when
        // present is a cart items list shown beside the pager.
        final View rightContainer = root.findViewById(R.id.fragment_new_sale_right_container);

        if (rightContainer != null) {
            final Fragment rightFragment = CartItemsFragment.newInstance(true);
            showChildFragment(R.id.fragment_new_sale_right_container, rightFragment, false);
        }
        
        adapter = new SalePagerAdapter();
        pager = (ViewPager)root.findViewById(R.id.fragment_new_sale_view_pager);
        pager.setAdapter(adapter);
        // Keeps both pages alive off-screen, so the cart page and its keypad are not torn down
        // when the user swipes to products.
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(pageNumber);
        pager.addOnPageChangeListener(this);
        
        // The page listener is added only after setCurrentItem, so the initial page's indicators
        // are set here directly.
        selectPage(pageNumber);
        
        root.findViewById(R.id.newsale_button_clearcart).setOnClickListener(ThrottledClickListener.wrap(this));
        
        (nextButton = root.findViewById(R.id.newsale_button_subtotalnext)).setOnClickListener(
                new ClickListenerWrapper(R.id.newsale_keypad_button_add, this));
        
        // cartCounter may later be replaced by the menu's badge in onCreateOptionsMenu.
        cartCounter = (TextView)root.findViewById(R.id.cart_counter);
        subtotalValue = (TextView)root.findViewById(R.id.cart_subtotal_header_value);
        
        return root;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Unregisters from the pager so the page listener does not outlive the view.
        pager.removeOnPageChangeListener(this);
    }
    
    @Override
    public void onPause() {        
		super.onPause();
				
		// Pairs with the registrations in onResume; the clear-cart listener is removed later, in
		// onStop.
		listener.getReaderConnection().removeRefreshListener(refreshListener);
		ShownEventBus.INSTANCE.listeners.remove("DIALOG_CARTADDLASTITEM");
    }
    
    @Override
    public void onResume() {
        super.onResume();

        Logger.log(TAG, "onResume", Logger.LogLevel.DEBUG);
        
        // ensure the proper tab positions are activated.
        if (pager != null) {
            // Re-applies the remembered page when the screen returns.
            pager.setCurrentItem(pageNumber);
        }
        
        // Pulls the current count and amount due before registering for further refreshes at the
        // end of onResume.
        refreshTotals();
        
		// When this dialog's tag is lost, the keypad entry and the amount due are zeroed and the
		// host resets the sale.
		ShownEventBus.INSTANCE.listeners.put(DIALOG_CLEAR_CART, new ShownEventBus.StatusListener() {
			@Override
			public void onTagFound(String tag) { }
			
			@Override
			public void onTagError(String tag) { }
			
			@Override
			public void onTagLost(String tag) {
				clearAmount();
				
				// Zero is given the host's scale so it matches other amounts in formatting.
				amount = BigDecimal.ZERO.setScale(listener.getScale(), listener.getRetryCount());
				listener.resetSale();
			}
		});
		
		// Both callbacks act only when the reported tag is this dialog's tag. On found, the keypad
		// is cleared and advance re-runs its checks; on lost, the keypad amount is first handed to
		// the host as an added amount, then cleared, and the sale moves on without the checks in
		// advance.
		ShownEventBus.INSTANCE.listeners.put(DIALOG_CARTADDLASTITEM, new ShownEventBus.StatusListener() {
			@Override
			public void onTagFound(String tag) { 
				if (DIALOG_CARTADDLASTITEM.equals(tag)) {
                    clearAmount();
					advance();
				}
			}
			
			@Override
			public void onTagError(String tag) { }
			
			@Override
			public void onTagLost(String tag) {
				if (DIALOG_CARTADDLASTITEM.equals(tag)) {
					Fragment frag = adapter.getFragment(CART_PAGE_INDEX);
					
		            if (frag instanceof CartFragment) {
		                NewSaleKeypadFragment keypad = ((CartFragment)frag).getKeypadFragment();
		                keypad.host.onAmountAdded(keypad.amount);
		                keypad.amount = BigDecimal.ZERO;
		                keypad.updateAmountText();
		            }
				    
					listener.advanceToNext();
				}
			}
		});
		
		// The pending flag on the screen state is set before asking, so the location permission
		// request is made only once per screen state while locked.
		if (listener.isLocked() && !listener.getScreenState().pending) {
		    listener.getScreenState().pending = true;
		    
		    requestPermissions(new String[] {
		            Manifest.permission.ACCESS_FINE_LOCATION,
		            Manifest.permission.ACCESS_COARSE_LOCATION
		    }, REQUEST_GPS_PERMISSIONS);
		}
		
		// Pushes the screen state's label to the host as the sale reference on each resume.
		listener.setSaleReference(listener.getScreenState().label);
		listener.getReaderConnection().addRefreshListener(refreshListener);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {    
        super.onSaveInstanceState(outState);
        
        Logger.log(TAG, "onSaveInstanceState", Logger.LogLevel.DEBUG);
        
        if (pager != null) {
            // Takes the pager's actual page rather than the field, then saves it for onCreateView.
            pageNumber = pager.getCurrentItem();
            outState.putInt(SAVEKEY_PAGE_NUMBER, pageNumber);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Removed here rather than in onPause, so the clear-cart listener stays registered while
        // the screen is paused but not stopped.
        ShownEventBus.INSTANCE.listeners.remove(DIALOG_CLEAR_CART);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
    }

    //// OnPageChangeListener METHODS ////
    
    @Override
    public void onPageScrollStateChanged(int state) {
        // no action - not needed
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Hides the soft keyboard as soon as the pages start moving.
        hideKeyboard();
    }

    @Override
    public void onPageSelected(int index) {
        selectPage(index);
    }

    @Override
    public String getScreenTitle(final Context context) {
        return context.getResources().getString(R.string.cart_title);
    }

    //// INTERNAL METHODS ////

    public final void selectPage(int index) {
        // Other indices update pageNumber but leave both indicators unchanged.
        pageNumber = index;
        
        switch (index) {
            case PRODUCTS_PAGE_INDEX: {
                indicatorLeft.setActivated(true);
                indicatorRight.setActivated(false);
            } break;
    
            case CART_PAGE_INDEX: {
                indicatorRight.setActivated(true);
                indicatorLeft.setActivated(false);
            } break;
        }
    }

	//// MENU METHODS ////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_new_sale, menu);

		MenuItem item = menu.findItem(R.id.show_cart_items);

		if (item != null) {
			View actionView = item.getActionView();

			// Replaces the layout's counter with the badge in the menu's action view, so later
			// showCartCount calls update the menu badge.
			cartCounter = (TextView)actionView.findViewById(R.id.menu_action_item_cart_counter);
			// The action view takes its own clicks, so this listener opens the cart;
			// onOptionsItemSelected covers the same item id.
			actionView.setOnClickListener(ThrottledClickListener.wrap(v -> listener.openCart()));
    
            showCartCount(listener.getCartCount());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		
		if (id == R.id.show_cart_items) {
			listener.openCart();

			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
    public final void refreshTotals() {
        // Refreshes the badge and amount due from the host, then warns about the limit with the
        // same rule advance uses.
        showCartCount(listener.getCartCount());
        
        amount = listener.getAmountDue();
        
        if (listener.isPaymentAllowed() && amount.compareTo(threshold) > 0) {
            listener.showLimitWarning();
        }
        
        // The subtotal view may be absent from the inflated layout.
        if (subtotalValue != null) {
            subtotalValue.setText(listener.formatAmount2(amount));
        }
    }

}
