package com.allavik.roampayx.library.ui.newsale;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Configuration;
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

import app.chart.format.ReportingFragment;
import app.common.util.CommonUtils;
import app.data.payment.FieldRule;
import app.data.payment.PaymentTransaction;
import app.data.payment.TransactionRecord;
import app.data.payment.UpdateCartItemsTask;
import app.device.AnalyticsTracker;
import app.device.DecimalRange;
import app.firsttimesetup.TermsFragment;
import app.history.dialog.detail.FilterDialog;
import app.history.dialog.detail.HistoryDetailsFragment;
import app.history.dialog.detail.HistoryFragment;
import app.history.dialog.detail.HistoryFragment2;
import app.history.dialog.detail.ReceiptDialog;
import app.history.dialog.detail.RefundDialog;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.tender.AdditionalDetailsFragment;
import app.payment.tender.AdditionalDetailsFragment2;
import app.payment.tender.AmountEntryFragment;
import app.device.ResourceUtils;
import app.payment.tender.AppSelectionDialogFragment;
import payment.callback.InputOptions;
import app.payment.tender.CardTenderFragment;
import app.payment.tender.ConfirmationView;
import app.payment.tender.PaymentDetailsPresenter;
import app.payment.tender.PaymentKeyedOnPinpadFragment;
import app.payment.tender.KeyedPaymentFragment;
import app.payment.tender.CustomTipDialog;
import app.payment.tender.PaymentCashFragment;
import app.payment.tender.PaymentTipFragment;
import app.payment.tender.TipInputFragment;
import app.payment.tender.PaymentSummaryFragment;
import app.payment.tender.ReceiptFragment;
import app.payment.tender.SignatureFragment;
import app.payment.tender.TenderPickerFragment;
import app.payment.tender.BaseOrderSummaryFragment;
import app.payment.tender.CartItemDetailsDialog;
import app.payment.tender.CartItemsFragment;
import app.payment.tender.CartItemsListDialog;
import app.payment.tender.CatalogFragment;
import app.payment.tender.CatalogFragment2;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.NewSaleFragment;
import app.payment.tender.NewSaleKeypadFragment;
import app.payment.tender.OrderSummaryDialog;
import app.payment.tender.PaymentDetailsDialogFragment;
import app.payment.tender.PaymentReviewFragment;
import app.payment.tender.QuickFlowCaptureFragment;
import app.payment.tender.ReviewFragment;
import app.payment.tender.TotalItemsFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.DatePickerDialogFragment;
import app.reader.ui.FragmentCallback;
import app.reader.ui.ResultCallback;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;
import app.roam.model.ProductListLoader;
import app.settings.flags.HiddenFlag;
import app.settings.flags.ReadOnlyFlag;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.TaggedFlags;
import app.settings.flags.variant.TimedFlags;
import app.settings.peripherals.AppVersionsFragment;
import app.settings.peripherals.AudioJackReaderDialogFragment;
import app.settings.peripherals.BasePairDialogFragment;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.settings.peripherals.ConnectionTypeDialog;
import app.settings.peripherals.DecimalInputDialog;
import app.settings.peripherals.HelpDialogFragment;
import app.settings.peripherals.LedPairingConfirmationDialog;
import app.settings.peripherals.ManageReadersFragment;
import app.settings.peripherals.MerchantInfoDialogFragment;
import app.settings.peripherals.MicPairingDialog;
import app.settings.peripherals.PairSucceededDialogFragment;
import app.settings.peripherals.PairPrinterDialog;
import app.settings.peripherals.PrinterInfoDialog;
import app.settings.peripherals.ReaderFragment;
import app.settings.peripherals.ReaderInfoDialogFragment;
import app.settings.peripherals.ReceiptPrintersFragment;
import app.settings.peripherals.SettingsCategoryFragment;
import app.settings.peripherals.SettingsCategoryFragment.CategoryItem;
import app.settings.peripherals.SettingsCategoryFragment.CategoryType;
import app.settings.peripherals.SettingsFragment;
import app.settings.peripherals.SmallTicketFragment;
import app.settings.peripherals.TransactionsSettingsFragment;
import app.settings.peripherals.TroubleshootFragment;
import app.settings.peripherals.UsbReaderDialog;
import app.device.UsbReaderHelper;
import app.roam.model.DeviceInfo;
import app.money.imaging.ReceiptBuilder;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;
import app.storage.secure.ShopDatabase;
import app.terminal.config.TerminalConfig;
import device.pairing.PairedDeviceStore;
import app.roam.types.CardBrand;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The home screen after login: a navigation drawer whose rows open the app's screens, New sale
 * first, and a logout button.
 */
public class MainActivity extends BaseReaderActivity implements FragmentCallback, FragmentManager.OnBackStackChangedListener,
        NewSaleFragment.NewSaleHost, NewSaleKeypadFragment.KeypadHost, CartItemsFragment.CartItemsCallbacks,
        CatalogFragment2.CatalogHost, CatalogFragment.CatalogListener, HistoryFragment.HistoryListener,
        FilterDialog.FilterListener, RefundDialog.RefundListener, ReceiptDialog.ReceiptListener,
        ResultDialogFragment.ResultDialogListener, DatePickerDialogFragment.DatePickerListener,
        SettingsFragment.SettingsListener, SettingsCategoryFragment.CategoryListener, HelpDialogFragment.HelpListener,
        TermsFragment.TermsListener, TransactionsSettingsFragment.TransactionsSettingsListener,
        DecimalInputDialog.DecimalInputListener, ReaderFragment.Listener, SmallTicketFragment.SmallTicketListener,
        ManageReadersFragment.ManageReadersListener, ConnectionTypeDialog.ConnectionTypeListener,
        PairPrinterDialog.PairListener, PrinterInfoDialog.PrinterInfoListener, MerchantInfoDialogFragment.MerchantInfoListener,
        CartItemDetailsDialog.Callbacks, PaymentReviewFragment.PaymentReviewCallbacks, BaseOrderSummaryFragment.OrderSummaryListener,
        TotalItemsFragment.TotalItemsHost, AmountEntryFragment.AmountListener, OrderSummaryDialog.Listener,
        AdditionalDetailsFragment.DetailsHost, PaymentDetailsDialogFragment.PaymentDetailsListener,
        ConnectNewReaderFragment.Callback, BasePairDialogFragment.PairDialogListener, AudioJackReaderDialogFragment.ReaderConfirmListener,
        UsbReaderDialog.UsbDialogListener, MicPairingDialog.PairingDialogListener, PairSucceededDialogFragment.PairSucceededListener,
        LedPairingConfirmationDialog.LedPairingConfirmationListener, ReaderInfoDialogFragment.ReaderInfoListener,
        TenderPickerFragment.TenderPickerHost, KeyedPaymentFragment.KeyedPaymentListener, SignatureFragment.SignatureListener,
        ReceiptFragment.ReceiptListener, PaymentSummaryFragment.PaymentSummaryListener, TipInputFragment.TipInputListener,
        QuickFlowCaptureFragment.CaptureHost, ReviewFragment.ReviewHost, CardTenderFragment.CardTenderListener,
        AppSelectionDialogFragment.AidSelectionListener, PaymentKeyedOnPinpadFragment.PaymentTenderListener {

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
            AnalyticsTracker.INSTANCE.transactionStartMillis = System.currentTimeMillis();
            selectNavigationItem(0, (FragmentDescriptor) drawerList.getItemAtPosition(0));
            // The merchant's business name and address head its printed receipts.
            getAccountManager().fetchMerchantInfoInBackground();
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
        AnalyticsTracker.INSTANCE.transactionStartMillis = System.currentTimeMillis();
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

    /**
     * The order review of the cart; its Add transaction info row shows when the merchant captures
     * notes, an invoice number or a custom reference. What the review changes is reported from
     * its Next.
     */
    @Override
    public void advanceToNext() {
        AnalyticsTracker.INSTANCE.isOffline = AnalyticsTracker.INSTANCE.isApproved = AnalyticsTracker.INSTANCE.isManual = Boolean.FALSE;
        TerminalConfig config = getTransaction();
        Bundle args = new Bundle();
        args.putBoolean("SAVEKEY_TRANSACTION_INFO_REQUIRED", config.getCapturePurchaseNotes().enabled
                || config.getCaptureInvoiceNumber().enabled || config.getCaptureCustomReference().enabled);
        PaymentReviewFragment review = new PaymentReviewFragment();
        review.setArguments(args);
        pushFragment(R.id.activity_main_container, review, true);
    }

    @Override
    public void onCheckout() {
        advanceToNext();
    }

    /** A cart line's Edit: the item dialog, as launched from the cart. */
    @Override
    public void showQuantityEditor(long productId, int quantity, boolean isNew) {
        CartItemDetailsDialog.newInstance(productId, quantity, isNew, CartItemDetailsDialog.LaunchType.CART)
                .show(getSupportFragmentManager(), CartItemDetailsDialog.TAG);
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

    /** The sale's total with its tip. */
    @Override
    public String getSessionId() {
        return formatAmount(sale.getFinalAmount());
    }

    @Override
    public int getScale() {
        return sale.scale;
    }

    @Override
    public int getRetryCount() {
        return sale.roundingMode;
    }

    @Override
    public void setStatusText(String text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(text);
        }
    }

    /** A stored transaction was deleted: the history shows the list again, reloaded. */
    @Override
    public void onRetry() {
        refreshHistory();
    }

    ///////////////////////////////////////////////////////////////////////////
    // History: the list, the details page and their dialogs
    ///////////////////////////////////////////////////////////////////////////

    public HistoryFragment2 getHistoryScreen() {
        Fragment top = getTopFragment(getSupportFragmentManager());
        return top instanceof HistoryFragment2 ? (HistoryFragment2) top : null;
    }

    /**
     * The details page goes where HistoryFragment2 looks for it: its detail pane, or over the
     * list with a back stack entry.
     */
    @Override
    public void onTransactionSelected(TransactionRecord transaction) {
        HistoryFragment2 history = getHistoryScreen();
        if (history == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("clienttransactionid", transaction.referenceNumber);
        args.putString("gatewaytransactionid", transaction.invoiceNumber);
        args.putString("gatewaypaymentID", transaction.gatewayPaymentId);
        args.putString("clerkdisplay", transaction.statusText);
        args.putBoolean("INTENTEXTRA_ISPOSTAUTHINFO", transaction.hasPostAuthInfo);
        args.putBoolean("INTENTEXTRA_ISPOSTAUTHREFUND", transaction.hasPostAuthRefund);
        args.putBoolean("showvoidbutton", HistoryFragment2.canVoidTransaction(transaction));
        args.putBoolean("isvoidpermitted", HistoryFragment2.isActionable(transaction));
        args.putBoolean("showrefundbutton", HistoryFragment2.canOpenDetailWithRights(transaction));
        args.putBoolean("isrefundpermitted", HistoryFragment2.isActionable(transaction));
        HistoryDetailsFragment details = new HistoryDetailsFragment();
        details.setArguments(args);
        if (history.isTwoPane) {
            history.showChildFragment(R.id.fragment_history_detail_container, details, false);
        } else {
            history.showFragment(R.id.fragment_history_list_container, details, true);
        }
    }

    /** After a void, a refund or a deletion the list loads again, without the details page. */
    public void refreshHistory() {
        HistoryFragment2 history = getHistoryScreen();
        if (history == null) {
            return;
        }
        if (history.isTwoPane) {
            history.removeDetailsPage();
        } else if (history.getDetailFragment() != null) {
            getSupportFragmentManager().popBackStack();
        }
        HistoryFragment list = history.getListFragment();
        list.loadPage(1, list.filterOptions);
    }

    @Override
    public void applyFilterOptions(int options) {
        HistoryFragment2 history = getHistoryScreen();
        if (history != null) {
            history.removeDetailsPage();
            history.getListFragment().loadPage(1, options);
        }
    }

    /** New search results replace the list, so a detail pane no longer matches a row. */
    @Override
    public void resetSearch() {
        HistoryFragment2 history = getHistoryScreen();
        if (history != null) {
            history.removeDetailsPage();
        }
    }

    @Override
    public CardBrand getCardBrand(String maskedCardNumber) {
        return getNetwork().cardBrandResolver.detectBrand(maskedCardNumber);
    }

    /** The upload retries every stored transaction, so their earlier errors are dropped. */
    @Override
    public void clearUploadErrors() {
        String username = PairedDeviceStore.getString2("username", "");
        CommonUtils.getPreferences(username).edit().remove("STORED_TXN_ERRORS").apply();
    }

    /**
     * The dialog's amount is the field's text in the transaction's currency; the reply comes to the
     * details page's refund handler.
     */
    @Override
    public void submitRefund(String refundAmount, String currencyCode, RoamAction txnType, TenderType2 tenderType,
                             String originalClientTransactionId, String transactionId, String paymentId) {
        showProgress(getString(R.string.common_progress_generic));
        getNetwork().refundAgainstTransaction(tenderType.toString(), originalClientTransactionId, transactionId, paymentId, null, null,
                CurrencyUtils.parseAmount(CurrencyUtils.formatterForCode(currencyCode), refundAmount));
    }

    /** The receipt of the transaction on the details page, as the printer's copy type asks. */
    @Override
    public void onPrintRequested(ReceiptBuilder.CopyType copyType) {
        HistoryFragment2 history = getHistoryScreen();
        HistoryDetailsFragment details = history == null ? null : history.getDetailFragment();
        if (details != null) {
            getPreferences().printReceipt(getPreferences().buildPrintJob(details.transactionMap, details.products, copyType));
        }
    }

    /**
     * Cookies of the details page: 1 receipt sent, 2 refund, 3 void; 5 the card screen's declined card, or the PIN
     * pad's (the card is keyed again).
     */
    @Override
    public void onResultButtonClicked(int cookie) {
        if (cookie == 2 || cookie == 3) {
            refreshHistory();
        } else if (cookie == 5 && getTopFragment(getSupportFragmentManager()) instanceof PaymentKeyedOnPinpadFragment) {
            ((PaymentDetailsPresenter) presenters.get(getTopFragment(getSupportFragmentManager()))).notifyUpdated();
        } else if (cookie == 5) {
            ((ConfirmationView) presenters.get(getTopFragment(getSupportFragmentManager()))).showDeclined();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Catalog and reporting
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The catalog's item dialog: a new item, or the one with the id. The catalog leaves the
     * item's cart quantity alone (-1).
     */
    @Override
    public void addItem(long id, boolean isCustom) {
        CartItemDetailsDialog.newInstance(id, -1, isCustom, CartItemDetailsDialog.LaunchType.CATALOG)
                .show(getSupportFragmentManager(), CartItemDetailsDialog.TAG);
    }

    /** New items start with the merchant's tax settings. */
    @Override
    public AmountFlags getTaxSettings() {
        return getTransaction().getTax();
    }

    /** No price is fixed here: an item's price goes up to the highest amount. */
    @Override
    public boolean hasFixedPrice() {
        return false;
    }

    @Override
    public BigDecimal getFixedPrice() {
        return getMaxAmount();
    }

    /** The inventory flag: with inventory on, a cart item may be saved to the catalog. */
    @Override
    public HiddenFlag getCartSettings() {
        return (HiddenFlag) getTransaction().configs.get(TerminalConfig.ConfigKey.INVENTORY);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Order review: tax, discount and transaction info for this sale
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // QuickFlow: a scanned payment code, its review, then the sale
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCodeCaptured() {
        pushFragment(R.id.activity_main_container, new ReviewFragment(), true);
    }

    /** The review's Next put the code's amount in the cart: the sale goes on to the tender picker. */
    @Override
    public void onNewSale() {
        refreshCart();
        onNextClicked();
    }

    /** A code with no valid payment, left for a new sale: the New sale screen. */
    @Override
    public void onNext() {
        startNewSale();
        selectNavigationItem(0, (FragmentDescriptor) drawerList.getItemAtPosition(0));
    }

    /** Back to the camera; the code read stays in the sale until another is read. */
    @Override
    public void onBack() {
    }

    @Override
    public void onRescan() {
        getSupportFragmentManager().popBackStack();
    }

    /** The review's Next goes on to the tender picker. */
    @Override
    public void onNextClicked() {
        pushFragment(R.id.activity_main_container, new TenderPickerFragment(), true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tender: picker, tender screens, what follows a payment
    ///////////////////////////////////////////////////////////////////////////

    /**
     * With tips on, the tip screen comes first while nothing of the sale is paid; then the chosen
     * tender's screen.
     */
    @Override
    public void onTenderSelected(TenderType2 tenderType) {
        sale.lastStatus = tenderType;
        if (getTransaction().getTips().enabled8 && !sale.split) {
            pushFragment(R.id.activity_main_container, new PaymentTipFragment(), true);
        } else {
            onTipSelected(tenderType);
        }
    }

    /** The tender's screen. */
    @Override
    public void onTipSelected(TenderType2 tenderType) {
        if (tenderType == TenderType2.Cash) {
            pushFragment(R.id.activity_main_container, new PaymentCashFragment(), true);
        } else if (tenderType == TenderType2.Keyed) {
            pushFragment(R.id.activity_main_container, new KeyedPaymentFragment(), true);
        } else if (tenderType == TenderType2.Credit) {
            pushFragment(R.id.activity_main_container, new CardTenderFragment(), true);
        } else if (tenderType == TenderType2.KeyedOnPinPad) {
            pushFragment(R.id.activity_main_container, new PaymentKeyedOnPinpadFragment(), true);
        }
    }

    /** The PIN pad can't take the card (its firmware): another tender is chosen on the picker. */
    @Override
    public void onCancelTender() {
        getSupportFragmentManager().popBackStack(TenderPickerFragment.class.getName(), 0);
    }

    /** The tip screen's Custom: the custom tip dialog, fixed or percent. */
    @Override
    public void onTipDone() {
        new CustomTipDialog().show(getSupportFragmentManager(), "DIALOG_CUSTOM_TIP");
    }

    @Override
    public void onTipError(String responseCode) {
        showMessage(responseCode);
    }

    /** The tip covered a sale with nothing left to charge: it is recorded, and the receipt follows. */
    @Override
    public void onTipCancel() {
        finishTender();
    }

    @Override
    public void onCancel2() {
        getSupportFragmentManager().popBackStack();
    }

    /** The payments made on the sale were cancelled: a new sale. */
    @Override
    public void onSubmit() {
        startNewSale();
    }

    /**
     * A payment went through: with part of the sale left to pay, the picker takes the rest;
     * otherwise the receipt screen follows.
     */
    @Override
    public void finishTender() {
        dismissDialogs();
        if (sale.remainingAmount.signum() > 0) {
            getSupportFragmentManager().popBackStack(TenderPickerFragment.class.getName(), 0);
        } else {
            pushFragment(R.id.activity_main_container, new ReceiptFragment(), true);
        }
    }

    /** A declined or failed payment: its result code picks the dialog. */
    @Override
    public void showMessage(String responseCode) {
        if (getTopFragment(getSupportFragmentManager()) instanceof CardTenderFragment
                || getTopFragment(getSupportFragmentManager()) instanceof PaymentKeyedOnPinpadFragment) {
            // a card the reader read or took on its PIN pad: the result's OK goes to the screen's presenter (cookie 5)
            ResultDialogFragment.newInstance(ResourceUtils.getResponseCodeTitle(this, responseCode, R.string.common_dialog_systemerror_title),
                    ResourceUtils.getResponseCodeMessage(this, responseCode), true, R.drawable.decline, 5)
                    .show(getSupportFragmentManager(), "dialog_result");
        } else {
            onReaderError(responseCode, "general_error");
        }
    }

    /** The sale ends and a new one starts, once its payments are cancelled or the sale is. */
    @Override
    public void setInputEnabled(boolean cancelled) {
        startNewSale();
    }

    /** Part of the sale is paid and the rest is not: cancelling voids the payments made (DIALOG_CANCELPARTIALAUTH_RESHOW). */
    @Override
    public void onRetry2() {
        showDialog(getString(R.string.paymentsignature_alert_partialauthtransactioncancel_title),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_message),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_button_positive),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_button_negative), false,
                "DIALOG_CANCELPARTIALAUTH_RESHOW");
    }

    /** The signature of the payment that just went through, uploaded against its transaction. */
    @Override
    public void showSignatureScreen() {
        dismissDialogs();
        pushFragment(R.id.activity_main_container, SignatureFragment.newInstance(sale.getLabel(), sale.serviceType,
                formatAmount(sale.settledAmount), sale.isApproved(), false), true);
    }

    @Override
    public void onSignatureComplete(String transactionId, EntryMode entryMode, String amount, boolean offlineAllowed) {
        finishTender();
    }

    /** The receipt is dealt with: the payment summary, alone on the stack. */
    @Override
    public void onContinue() {
        clearBackStack();
        pushFragment(R.id.activity_main_container, PaymentSummaryFragment.newInstance(sale.getLabel(),
                formatAmount(sale.getFinalAmount()), sale.isApproved(), sale.pendingNote != null), true);
    }

    @Override
    public void startNewSale(String ref) {
        startNewSale();
    }

    /** A new sale on an empty cart, back on the New sale screen. */
    public void startNewSale() {
        resetSale();
        clearBackStack();
    }

    /** The tax dialog starts at the cart's tax rate, or the merchant's when the cart has several. */
    @Override
    public void onTaxClicked() {
        AmountEntryFragment dialog = new AmountEntryFragment();
        Bundle args = new Bundle();
        args.putSerializable("argkey_taxamount", sale.getRemainingAmount() != null ? sale.getRemainingAmount() : sale.reader.amount);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "DIALOG_TAX");
    }

    /** The tax rate goes to every item in the cart, and the totals follow. */
    @Override
    public void onAmountSelected(BigDecimal tax) {
        sale.executeAsync(new UpdateCartItemsTask(sale, getUserSession().createDataStore(), getContentResolver(),
                getUserSession().getTerminalSettings(), tax));
    }

    /** The discount dialog edits a copy of this sale's discount. */
    @Override
    public void onDiscountClicked() {
        OrderSummaryDialog dialog = new OrderSummaryDialog();
        Bundle args = new Bundle();
        args.putByteArray("ARGKEY_DISCOUNT_CONFIG", toBytes(sale.terminalConfig));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "DIALOG_DISCOUNT");
    }

    @Override
    public void onCartItemChosen(TaggedFlags discount) {
        sale.terminalConfig = discount;
        refreshCart();
    }

    /** Notes, invoice number and custom reference: a screen of their own, or a dialog over the wide review. */
    @Override
    public void onTransactionInfoClicked() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            PaymentDetailsDialogFragment dialog = new PaymentDetailsDialogFragment();
            dialog.setArguments(AdditionalDetailsFragment2.createArguments(sale.mode, false, false,
                    getResources().getBoolean(R.bool.show_notes_invoice_on_receipt_is_required), false));
            dialog.show(getSupportFragmentManager(), "DIALOG_TRANSACTION_INFO");
        } else {
            pushFragment(R.id.activity_main_container, new AdditionalDetailsFragment(), true);
        }
    }

    @Override
    public void onDetailsConfirmed(FieldRule details) {
        onDetailsSaved(details);
    }

    @Override
    public void onDetailsSaved(FieldRule details) {
        sale.mode = details;
        AnalyticsTracker.INSTANCE.isManual = details != null;
    }

    /** Done on the transaction info screen: back to the review. */
    @Override
    public void onDetailsDone() {
        getSupportFragmentManager().popBackStack();
    }

    // The transaction info dialog's barcode scan, as the other screens' scans.

    @Override
    public void onNotesAdded(ResultCallback callback) {
        onReaderRemoved(callback);
    }

    @Override
    public void onItemRemoved(ResultCallback callback) {
        onReaderAdded(callback);
    }

    /** The transaction info dialog's cancel, or the card application list's: that one cancels the card sale. */
    @Override
    public void onCancelled() {
        if (presenters.get(getTopFragment(getSupportFragmentManager())) instanceof ConfirmationView) {
            ((ConfirmationView) presenters.get(getTopFragment(getSupportFragmentManager()))).showConfirmed();
        } else {
            onDisconnected();
        }
    }

    /** The review's order summary: the cart's items and totals, with the tip once one is pending. */
    @Override
    public void setCartVisible(boolean showTip) {
        CartItemsListDialog dialog = new CartItemsListDialog();
        Bundle args = new Bundle();
        args.putBoolean("ARGKEY_SHOWTIP", showTip);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "show_cart_items");
    }

    @Override
    public ProductListLoader getSelectedItems() {
        return getUserSession().createDataStore();
    }

    /** The serialized form the discount dialog reads its discount from, so that it edits a copy. */
    public static byte[] toBytes(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A scanned code opens the product with that item number, or a new one. */
    @Override
    public void search(String barcode) {
        Cursor products = getContentResolver().query(RoamPayProvider.CONTENT_URI_PRODUCT, null, RoamPayProvider.QUERYBY_SKU,
                new String[]{barcode}, null);
        boolean found = products != null && products.moveToFirst();
        long id = found ? products.getLong(products.getColumnIndexOrThrow("_id")) : -1L;
        if (products != null) {
            products.close();
        }
        addItem(id, !found);
    }

    /** The reporting start date: the chart covers the seven days from it. */
    @Override
    public void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth) {
        Fragment top = getTopFragment(getSupportFragmentManager());
        if ("DIALOG_REPORTING_DATE_PICKER".equals(tag) && top instanceof ReportingFragment) {
            ReportingFragment reporting = (ReportingFragment) top;
            reporting.startDate = Calendar.getInstance();
            reporting.startDate.set(year, monthOfYear, dayOfMonth);
            reporting.endDate = (Calendar) reporting.startDate.clone();
            reporting.endDate.add(Calendar.DATE, 6);
            reporting.requestSummary();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Settings: categories, their screens and dialogs
    ///////////////////////////////////////////////////////////////////////////

    public SettingsFragment getSettingsScreen() {
        Fragment top = getTopFragment(getSupportFragmentManager());
        return top instanceof SettingsFragment ? (SettingsFragment) top : null;
    }

    @Override
    public ArrayList<CategoryItem> getCategories() {
        ArrayList<CategoryItem> categories = new ArrayList<>();
        categories.add(new CategoryItem(CategoryType.ITEM_TRANSACTION, "settings_listitem_transactions"));
        categories.add(new CategoryItem(CategoryType.ITEM_RECEIPTS, "settings_listitem_receipt"));
        if (isPrinterSupported()) {
            categories.add(new CategoryItem(CategoryType.ITEM_RECEIPTPRINTERS, "settings_listitem_receiptprinters"));
        }
        categories.add(new CategoryItem(CategoryType.ITEM_SECURITY, "settings_listitem_security"));
        categories.add(new CategoryItem(CategoryType.ITEM_MANAGEREADERS, "settings_listitem_managereaders"));
        categories.add(new CategoryItem(CategoryType.ITEM_HELP, "settings_listitem_help"));
        return categories;
    }

    @Override
    public void onCategorySelected(int position) {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null) {
            settings.showDetail(position);
        }
    }

    @Override
    public void onTermsClicked() {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null) {
            TermsFragment terms = new TermsFragment();
            Bundle args = new Bundle();
            args.putSerializable("LaunchType", TermsFragment.LaunchType.SETTINGS);
            terms.setArguments(args);
            settings.showInPane(terms);
        }
    }

    @Override
    public void onVersionsClicked() {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null) {
            settings.showInPane(new AppVersionsFragment());
        }
    }

    /** Help offers this only where SettingsFragment enables it; it leaves it off. */
    @Override
    public void onTroubleshootClicked() {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null) {
            settings.showInPane(new TroubleshootFragment());
        }
    }

    /** The toggle keeps the flag in the merchant's settings; the network alerts of a sale read it there. */
    @Override
    public void setSuspendNetworkAlerts(boolean value) {
    }

    /** The settings dialogs hand back edited copies: they replace the merchant's settings, and the cart follows. */
    public void onSettingsChanged() {
        applyTotalsSettings();
        refreshCart();
        SettingsFragment settings = getSettingsScreen();
        if (settings != null && settings.getCurrentFragment() instanceof TransactionsSettingsFragment) {
            ((TransactionsSettingsFragment) settings.getCurrentFragment()).updateViews();
        }
    }

    @Override
    public void onAmountChosen(BigDecimal amount) {
        getTransaction().getTax().amount = amount;
        onSettingsChanged();
    }

    @Override
    public void onItemSelected(TaggedFlags discount) {
        getTransaction().configs.put(TerminalConfig.ConfigKey.DISCOUNT, discount);
        onSettingsChanged();
    }

    @Override
    public void onLimitsChanged(TimedFlags swipedKeyedLimit, CountedFlags contactlessLimit) {
        getTransaction().configs.put(TerminalConfig.ConfigKey.SMALL_TICKET, swipedKeyedLimit);
        getTransaction().configs.put(TerminalConfig.ConfigKey.SMALL_TICKET_CONTACTLESS, contactlessLimit);
        onSettingsChanged();
    }

    /** The merchant's receipt details could not be read or saved. */
    @Override
    public void onRequestError(DisplayMessage displayMessage, String errorCode) {
        hideProgress();
        onReaderError(errorCode, "general_error");
    }

    /** A printer model chosen for pairing: set up like the single model, then its pairing steps. */
    @Override
    public void onConnectionTypeChosen(PrinterManufacturer manufacturer, String modelName, ReaderCommType connectionType) {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null && settings.getCurrentFragment() instanceof ReceiptPrintersFragment) {
            ReceiptPrintersFragment printers = (ReceiptPrintersFragment) settings.getCurrentFragment();
            printers.selectPrinter(manufacturer, modelName, connectionType);
            printers.showPrinterInstructions(manufacturer, modelName);
        }
    }

    // Reader screens: manage readers and connect a new reader take turns in the settings pane; the
    // reader's state shows in the action bar.

    /** Shows the reader screen in the settings pane, in place of the reader screen shown there. */
    public void showReaderScreen(Fragment screen) {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null) {
            Fragment current = settings.getCurrentFragment();
            if (current instanceof ManageReadersFragment || current instanceof ConnectNewReaderFragment) {
                getSupportFragmentManager().popBackStack();
            }
            settings.showInPane(screen);
        }
    }

    /** The reader list's switch to the ways of connecting a new reader. */
    @Override
    public void showEmptyState() {
        showReaderScreen(new ConnectNewReaderFragment());
    }

    /** The reader list's new connection button. */
    @Override
    public void hideLoading() {
        showReaderScreen(new ConnectNewReaderFragment());
    }

    /** The switch back to the reader list. */
    @Override
    public void onEmpty() {
        showReaderScreen(new ManageReadersFragment());
    }

    /** A pairing ended: the given screen, the reader list, shows. */
    @Override
    public void openFragment(Class screen) {
        try {
            showReaderScreen((Fragment) screen.newInstance());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /** A reader is in the audio jack and the microphone may be used: it connects, and the reader list shows. */
    @Override
    public void onReaderConfirmed() {
        CommonUtils.initReader(getReaderManager(), navigator, this);
        showReaderScreen(new ManageReadersFragment());
    }

    /** A USB reader was attached: it connects, and the reader list shows. */
    @Override
    public void onUsbRetry() {
        UsbReaderHelper.INSTANCE.connect(this, navigator);
        showReaderScreen(new ManageReadersFragment());
    }

    /** The reader info dialog's forget: the reader list forgets the reader, and releases it when it is the one connected. */
    @Override
    public void forgetReader(DeviceInfo reader) {
        SettingsFragment settings = getSettingsScreen();
        if (settings != null && settings.getCurrentFragment() instanceof ManageReadersFragment) {
            boolean connected = DeviceInfo.isConnectedTo(navigator.getCurrentReader(), reader);
            ((ManageReadersFragment) settings.getCurrentFragment()).forgetBluetoothReader(reader);
            if (connected) {
                setConnectionState(ReaderConnectionState.Unavailable);
            }
        }
    }

}
