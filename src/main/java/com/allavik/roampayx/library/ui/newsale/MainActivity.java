package com.allavik.roampayx.library.ui.newsale;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.device.DecimalRange;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.tender.CartItemsFragment;
import app.payment.tender.CatalogFragment2;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.NewSaleFragment;
import app.payment.tender.NewSaleKeypadFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.FragmentCallback;
import app.reader.ui.ResultCallback;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;
import app.settings.flags.HiddenFlag;
import app.settings.flags.ReadOnlyFlag;
import app.settings.flags.variant.AmountFlags;
import app.roam.model.ReaderDevice;
import app.roam.types.DisplayMessage;
import app.roam.types.ReaderConnectionState;
import app.storage.secure.ShopDatabase;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * The home screen after login: a navigation drawer whose rows open the app's screens, New sale
 * first, and a logout button.
 */
public class MainActivity extends BaseReaderActivity implements FragmentCallback, FragmentManager.OnBackStackChangedListener,
        NewSaleFragment.NewSaleHost, NewSaleKeypadFragment.KeypadHost, CartItemsFragment.CartItemsCallbacks,
        CatalogFragment2.CatalogHost {

    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String SAVEKEY_SALE = "SAVEKEY_SALE";
    private static final int LOADER_CART = 202;

    public PaymentTransaction sale;
    /** The products page waiting for a barcode. */
    public ResultCallback barcodeCallback;

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        initNavigationDrawer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cart 1, the cart the login screen empties, as in the app-link sale.
        sale = savedInstanceState != null ? (PaymentTransaction) savedInstanceState.getSerializable(SAVEKEY_SALE)
                : new PaymentTransaction(1L, 2, BigDecimal.ROUND_HALF_UP);
        applyTotalsSettings();
        LoaderManager.getInstance(this).initLoader(LOADER_CART, null, cartLoader);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigationdrawer_home_button_content_description,
                R.string.navigationdrawer_home_button_content_description);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerList.setOnItemClickListener(ThrottledItemClickListener.wrap((parent, view, position, id) ->
                selectNavigationItem(position, (FragmentDescriptor) parent.getItemAtPosition(position))));
        findViewById(R.id.navigationdrawer_button_logout).setOnClickListener(ThrottledClickListener.wrap(v -> onLogoutRequested()));
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState == null) {
            selectNavigationItem(0, (FragmentDescriptor) drawerList.getItemAtPosition(0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVEKEY_SALE, sale);
    }

    /**
     * QuickFlow and the catalog follow the merchant's profile; history and reporting are always
     * there.
     */
    @Override
    public List<FragmentDescriptor> getNavigationItems() {
        TerminalConfig config = getTransaction();
        boolean quickFlow = ((ReadOnlyFlag) config.configs.get(TerminalConfig.ConfigKey.QUICKFLOW)).readOnly;
        // The inventory flag holds whether inventory management is on.
        boolean catalog = ((HiddenFlag) config.configs.get(TerminalConfig.ConfigKey.INVENTORY)).hidden;
        return CommonUtils.createNavigationItems(this, R.string.navigationdrawer_label_newsale, NewSaleFragment.class,
                quickFlow, true, catalog, true);
    }

    /**
     * Opens the row's screen as the only one on the stack, unless it is on top already.
     */
    public void selectNavigationItem(int position, FragmentDescriptor item) {
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerView);

        Fragment top = getTopFragment(getSupportFragmentManager());
        if (item.fragmentClass == null || top != null && top.getClass().equals(item.fragmentClass)) {
            return;
        }
        BaseFragment screen;
        try {
            screen = (BaseFragment) item.fragmentClass.newInstance();
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return;
        }
        clearBackStack();
        actionBarTitle = screen.getScreenTitle(this);
        pushFragment(R.id.activity_main_container, screen, false);
    }

    /**
     * The drawer is open to use only on a drawer screen, with nothing pushed above it.
     */
    @Override
    public void onBackStackChanged() {
        setDrawerEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
        setActionBarTitleToTopFragment(getSupportFragmentManager());
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        registerFragment(fragment);
    }

    @Override
    public PaymentTransaction getSale() {
        return sale;
    }

    ///////////////////////////////////////////////////////////////////////////
    // The cart: every change reloads it, and the totals follow
    ///////////////////////////////////////////////////////////////////////////

    public final LoaderManager.LoaderCallbacks<Cursor> cartLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(MainActivity.this, ContentUris.withAppendedId(RoamPayProvider.CONTENT_ID_URI_BASE_CART, sale.cartId),
                    null, null, new String[]{Long.toString(sale.cartId)}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The count and totals are worked out off the main thread; the refresh listeners hear of them.
            sale.startTotalsCalculation(getContentResolver(), data, getUserSession().createDataStore(),
                    getUserSession().getTerminalSettings());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * The cart's totals follow the merchant's calculation order, tax and discount; a reset sale
     * drops the tax and discount.
     */
    public void applyTotalsSettings() {
        TerminalConfig config = getTransaction();
        sale.session = config.getCalculationLogic();
        sale.reader = config.getTax();
        sale.terminalConfig = config.getDiscount();
    }

    /**
     * Cart rows are written under the cart's uri; its lists watch the uri of this cart.
     */
    public void refreshCart() {
        getContentResolver().notifyChange(ContentUris.withAppendedId(RoamPayProvider.CONTENT_ID_URI_BASE_CART, sale.cartId), null);
    }

    /**
     * A keypad amount joins the cart as a product of its own, one unit of it, taxed as the
     * merchant's tax settings say.
     */
    @Override
    public void onAmountAdded(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) {
            return;
        }
        AmountFlags tax = getTransaction().getTax();
        ContentValues values = new ContentValues();
        values.put("title", getString(R.string.cart_label_basenamefornewitem) + " " + (sale.itemCount + 1));
        values.put("subTitle", (String) null);
        values.put("price", amount.toPlainString());
        values.put("isTaxable", tax.isTaxEnabled());
        values.put("taxRate", tax.amount.toPlainString());
        values.put("itemNumber", (String) null);
        values.put("newFlag", false);
        values.put("isQuick", true);
        values.put("description", (String) null);
        values.put("features", (String) null);
        values.put("imagePath", (String) null);
        values.put("priceIncludesTax", tax.isTaxIncluded());
        long productId = RoamPayProvider.getIdFromUri(getContentResolver().insert(RoamPayProvider.CONTENT_URI_PRODUCT, values));
        getContentResolver().insert(RoamPayProvider.CONTENT_URI_CART, ShopDatabase.cartItemValues(sale.cartId, productId, 1));
        refreshCart();
    }

    @Override
    public void removeItemFromCart(long productId) {
        getContentResolver().delete(RoamPayProvider.CONTENT_URI_CART, RoamPayProvider.QUERYBY_ID,
                new String[]{Long.toString(sale.cartId), Long.toString(productId)});
        refreshCart();
    }

    @Override
    public void updateItemQuantity(long productId, int quantity, boolean keypadReset) {
        getContentResolver().update(RoamPayProvider.CONTENT_URI_CART, ShopDatabase.cartItemValues(sale.cartId, productId, quantity),
                RoamPayProvider.QUERYBY_ID, new String[]{Long.toString(sale.cartId), Long.toString(productId)});
        Fragment top = getTopFragment(getSupportFragmentManager());
        if (keypadReset && top instanceof NewSaleFragment) {
            ((NewSaleFragment) top).clearAmount();
        }
        refreshCart();
    }

    /**
     * Empties the cart and starts the sale over.
     */
    @Override
    public void resetSale() {
        getContentResolver().delete(RoamPayProvider.CONTENT_URI_CART, RoamPayProvider.QUERYBY_ALL,
                new String[]{Long.toString(sale.cartId)});
        sale.reset();
        applyTotalsSettings();
        refreshCart();
    }

    @Override
    public long getCartId() {
        return sale.cartId;
    }

    @Override
    public long getCatalogId() {
        return sale.cartId;
    }

    @Override
    public int getCartCount() {
        return sale.itemCount;
    }

    /** The total of the cart, tax and discount applied. */
    @Override
    public BigDecimal getAmountDue() {
        return sale.getApprovedAmount();
    }

    @Override
    public BigDecimal getCreditLimit() {
        return getMaxAmount();
    }

    @Override
    public BigDecimal getMaxAmount() {
        return DecimalRange.maxValue.setScale(getScale(), getRetryCount());
    }

    /** Once a part of the sale is paid, its cart stays as it is. */
    @Override
    public boolean isLocked() {
        return sale.committed;
    }

    @Override
    public boolean isPaymentAllowed() {
        return !isPaymentInProgress();
    }

    @Override
    public void setSaleReference(String saleRef) {
        uiState.label = saleRef;
    }

    ///////////////////////////////////////////////////////////////////////////
    // New sale screens' messages and steps
    ///////////////////////////////////////////////////////////////////////////

    /**
     * An amount is still on the keypad: the answer to adding it to the cart comes back to the
     * New sale screen under DIALOG_CARTADDLASTITEM.
     */
    @Override
    public void openPayment() {
        showDialog(getString(R.string.cart_alert_addlastitem_title), getString(R.string.cart_alert_addlastitem_message),
                getString(R.string.common_button_yes), getString(R.string.common_button_no), false, "DIALOG_CARTADDLASTITEM");
    }

    @Override
    public void openCart() {
        pushFragment(R.id.activity_main_container, CartItemsFragment.newInstance(true), true);
    }

    @Override
    public void showLimitWarning() {
        showDialog(getString(R.string.cart_alert_limit_title), getString(R.string.cart_alert_limit_message, formatAmount(getCreditLimit())),
                getString(R.string.common_button_ok), null, true, "DIALOG_LIMIT_WARNING");
    }

    @Override
    public void onCartEmpty() {
        showDialog(getString(R.string.cart_alert_empty_title), getString(R.string.cart_alert_empty_message),
                getString(R.string.common_button_ok), null, true, "DIALOG_CART_EMPTY");
    }

    @Override
    public void onZeroAmount() {
        showDialog(getString(R.string.cart_alert_zeroamount_title), getString(R.string.cart_alert_zeroamount_message),
                getString(R.string.common_button_ok), null, true, "DIALOG_ZERO_AMOUNT");
    }

    @Override
    public void onNoItemsToClear() {
        showDialog(getString(R.string.cart_alert_confirmclear_title), getString(R.string.cart_alert_noitemstoclear_message),
                getString(R.string.common_button_ok), null, true, "DIALOG_NO_ITEMS_TO_CLEAR");
    }

    @Override
    public void onLockedTap() {
        showDialog(getString(R.string.cart_alert_locked_title), getString(R.string.cart_alert_locked_message),
                getString(R.string.common_button_ok), null, true, "DIALOG_CART_LOCKED");
    }

    /** The tender screens come with the sale's payment steps; until then the sale stops here. */
    @Override
    public void advanceToNext() {
        Logger.log(TAG, "advanceToNext: no tender screen", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onCheckout() {
        advanceToNext();
    }

    /** The cart line editor comes with the item details dialog. */
    @Override
    public void showQuantityEditor(long productId, int quantity, boolean isNew) {
        Logger.log(TAG, "showQuantityEditor: no item editor", Logger.LogLevel.DEBUG);
    }

    /** One cart list is on screen at a time here, and it handles its own rows. */
    @Override
    public void collapseAllItems() {
    }

    @Override
    public String formatAmount2(BigDecimal amount) {
        return formatAmount(amount);
    }

    @Override
    public String formatAmount3(BigDecimal amount) {
        return formatAmount(amount);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Products page: the barcode scanner
    ///////////////////////////////////////////////////////////////////////////

    /** No scan is under way, so taps on the products page add to the cart. */
    @Override
    public boolean isBarcodeAvailable() {
        return false;
    }

    @Override
    public void openBarcodeScanner() {
    }

    @Override
    public void onReaderRemoved(ResultCallback reader) {
        barcodeCallback = reader;
    }

    @Override
    public void onReaderAdded(ResultCallback reader) {
        if (barcodeCallback == reader) {
            barcodeCallback = null;
        }
    }

    /** This host has no barcode scanner to start. */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void showError(String message) {
        showDialog(null, message, getString(R.string.common_button_ok), null, true, "general_error");
    }

    ///////////////////////////////////////////////////////////////////////////
    // ScreenHost: what the screens ask of their host
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public PaymentTransaction getReaderConnection() {
        return sale;
    }

    @Override
    public DecimalFormat getAmountFormat() {
        return CurrencyUtils.formatterFor(getTransaction());
    }

    @Override
    public String formatAmount(BigDecimal amount) {
        return getAmountFormat().format(amount);
    }

    @Override
    public String formatAmountWithCurrency(BigDecimal amount, String currency) {
        return formatAmount(amount);
    }

    /** The sale's total with its tip. */
    @Override
    public String getSessionId() {
        return formatAmount(sale.getFinalAmount());
    }

    /** The sale's total without a tip. */
    @Override
    public String getLanguage() {
        return formatAmount(sale.getApprovedAmount());
    }

    @Override
    public int getScale() {
        return sale.scale;
    }

    @Override
    public int getRetryCount() {
        return sale.roundingMode;
    }

    /** Minutes without a touch before the session ends; uiState.retries counts the seconds. */
    @Override
    public int getRetryLimit() {
        return getTransaction().getSessionTimeout().value;
    }

    @Override
    public void showMessage2(String message) {
        actionBarTitle = message;
        restoreActionBar();
    }

    @Override
    public void setStatusText(String text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(text);
        }
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    /**
     * A failed reply: its result code (DF39) picks the dialog; an invalid session ends it.
     */
    @Override
    public void handleResponse(Map<String, String> response) {
        String code = response == null ? null : response.get("DF39");
        onReaderError(code, "2100".equals(code) || "2001".equals(code) ? "DIALOG_INVALID_SESSION" : "general_error");
    }

    @Override
    public void showOfflineNotice() {
        showDialog(null, getString(R.string.notavailableoffline_alert_message), getString(R.string.common_button_ok), null, true,
                "DIALOG_NOT_AVAILABLE_OFFLINE");
    }

    @Override
    public void notifyReaderState(ReaderDevice reader, boolean connected) {
        setConnectionState(connected ? ReaderConnectionState.Connected : ReaderConnectionState.Unavailable);
    }

    // The tender, history and settings screens' own requests; their screens bring them.

    @Override
    public void sendRequest(DisplayMessage message, String value) {
    }

    @Override
    public void setRetryCount(int count) {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onReaderPaired(ReaderDevice reader) {
    }

    @Override
    public void resetSession() {
    }
}
