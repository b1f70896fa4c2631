/*
 * Runs one sale that another app requests through an intent, from the request's amounts to the
 * result handed back. onCreate reads the request's PaymentAmounts and, once location permission is
 * granted, initSaleFromTransaction writes a single product and cart row through the content
 * provider. The cart loader's cursor drives the sale's totals calculation, and each refresh comes
 * back through onRefresh to onCartLoaded, which opens the tender screen for the requested tender
 * type. Tender, signature, receipt and dialog callbacks move the sale forward. Every exit builds
 * the JSON array applinkJson and calls finishWithResult. The shared state is sale,
 * transactionInfo, applinkJson, settingsSelected and mainFragment, and onSaveInstanceState and
 * onCreate save and restore it.
 */
package com.allavik.roampayx.library.ui.newsale;

import android.content.Context;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;

import app.payment.tender.CardTenderFragment;
import app.payment.tender.AppSelectionDialogFragment;
import app.payment.tender.ConfirmationView;
import app.data.types.JsonResponses;
import app.firsttimesetup.TermsFragment;
import app.data.payment.FieldRule;
import app.data.payment.PaymentAmounts;
import app.data.payment.PaymentTransaction;
import app.data.payment.UpdateCartItemsTask;
import app.reader.ui.AppLinkBaseActivity;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.FragmentCallback;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.AlertDialogRequest;
import app.settings.peripherals.AppVersionsFragment;
import app.settings.peripherals.BasePairDialogFragment;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.settings.peripherals.HelpDialogFragment;
import app.settings.peripherals.LedPairingConfirmationDialog;
import app.settings.peripherals.ManageReadersFragment;
import app.settings.peripherals.MicPairingDialog;
import app.settings.peripherals.PairPrinterDialog;
import app.settings.peripherals.PairSucceededDialogFragment;
import app.settings.peripherals.PeripheralSelectionDialog;
import app.settings.peripherals.PrinterInfoDialog;
import app.settings.peripherals.ReceiptPrintersFragment;
import app.settings.peripherals.AudioJackReaderDialogFragment;
import app.settings.peripherals.ReaderInfoDialogFragment;
import app.settings.peripherals.SettingsCategoryFragment;
import app.settings.peripherals.SettingsFragment;
import app.settings.peripherals.TroubleshootFragment;
import app.settings.peripherals.UsbReaderDialog;
import app.payment.tender.AppLinkDrawerToggle;
import app.payment.tender.BaseTenderFragment2;
import app.payment.tender.PaymentDetailsPresenter;
import app.payment.tender.PaymentKeyedOnPinpadFragment;
import app.payment.tender.CartItemsListDialog;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.KeyedPaymentFragment;
import app.payment.tender.BaseOrderSummaryFragment;
import app.payment.tender.PaymentCashFragment;
import app.payment.tender.PaymentSummaryFragment;
import app.payment.tender.ReceiptFragment;
import app.payment.tender.SignatureFragment;
import app.payment.tender.TenderPickerFragment;
import app.payment.tender.TotalItemsFragment;
import app.device.AnalyticsTracker;
import app.device.PairingNotifier;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TaggedFlags;
import app.device.ShownEventBus;
import app.common.util.CommonUtils;
import app.storage.secure.ShopDatabase;
import app.roam.model.DeviceInfo;
import app.roam.model.ProductListLoader;
import app.roam.model.ReaderDevice;
import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.TenderType2;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import device.pairing.PairedDeviceStore;
import app.tools.text.build.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkActivity extends AppLinkBaseActivity implements FragmentManager.OnBackStackChangedListener,
        TenderPickerFragment.TenderPickerHost, PaymentTransaction.RefreshListener, BaseFragment.ScreenHost,
        BaseOrderSummaryFragment.OrderSummaryListener, FragmentCallback, ReceiptFragment.ReceiptListener,
        PaymentSummaryFragment.PaymentSummaryListener, TotalItemsFragment.TotalItemsHost,
        CardTenderFragment.CardTenderListener, KeyedPaymentFragment.KeyedPaymentListener,
        PaymentKeyedOnPinpadFragment.PaymentTenderListener, AppSelectionDialogFragment.AidSelectionListener,
        SignatureFragment.SignatureListener, LoaderManager.LoaderCallbacks<Cursor>,
        ResultDialogFragment.ResultDialogListener,
        ShownEventBus.StatusListener,
        PeripheralSelectionDialog.PeripheralSelectionListener, SettingsCategoryFragment.CategoryListener,
        ManageReadersFragment.ManageReadersListener, HelpDialogFragment.HelpListener, PairPrinterDialog.PairListener,
        SettingsFragment.SettingsListener, ConnectNewReaderFragment.Callback,
        AudioJackReaderDialogFragment.ReaderConfirmListener, UsbReaderDialog.UsbDialogListener,
        PairSucceededDialogFragment.PairSucceededListener, BasePairDialogFragment.PairDialogListener,
        MicPairingDialog.PairingDialogListener, ReaderInfoDialogFragment.ReaderInfoListener,
        LedPairingConfirmationDialog.LedPairingConfirmationListener, PrinterInfoDialog.PrinterInfoListener,
        TermsFragment.TermsListener {

    public static final String logTag = AppLinkActivity.class.getSimpleName();

    // Bundle keys that onSaveInstanceState writes and onCreate reads back. The saved sale, request
    // info, response array and settings flag must use the same keys on both sides.
    private static final String SAVE_KEY_CURRENT_SALE = "SAVE_KEY_CURRENT_SALE";
    private static final String SAVE_KEY_APPLINK_TRANSACTION_INFO = "SAVE_KEY_APPLINK_TRANSACTION_INFO";
    private static final String SAVE_KEY_TRANSACTION_RESPONSE_JSON = "SAVE_KEY_TRANSACTION_RESPONSE_JSON";
    private static final String SAVE_KEY_SETTINGS_SELECTED = "SAVE_KEY_SETTINGS_SELECTED";

    // The sale in progress. onCreate creates it fresh or restores it from the bundle, and nearly
    // every callback reads or changes it, so it is expected to be non-null after onCreate.
    public PaymentTransaction sale;
    // Set the first time onCartLoaded runs, so the cart update task starts only once. Every later
    // refresh goes to the amount-due branch instead.
    public boolean transactionStarted;
    // The request's amounts, tender type, tax rate, tip and invoice details. They come from the
    // launching intent or the saved bundle, and getNavigationItems, onResume and
    // initSaleFromTransaction dereference them.
    public PaymentAmounts transactionInfo;
    // The settings fragment that was attached most recently, set in onAttachFragment. The settings
    // and peripheral callbacks do nothing while it is null.
    public SettingsFragment mainFragment;
    // True while settings is the screen chosen from the drawer. It is saved across recreation so
    // that selectNavigationItem knows settings is being left.
    public boolean settingsSelected;

    // Returns the activity's current action bar title field as it stands. Nothing is recomputed
    // here.
    public static String getTitleText(AppLinkActivity context) {
        return context.actionBarTitle;
    }

    // Turns on the up affordance and sets the app name as title, but only when the activity has a
    // support action bar. Otherwise nothing changes.
    public static void configureActionBar(AppLinkActivity applinkActivity) {
        ActionBar actionBar = applinkActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            applinkActivity.setTitle(R.string.app_name);
        }
    }

    // Turns each stored response string into a JSON object and stamps it with the invoice details.
    // Strings that JsonResponses cannot parse are skipped. An object whose edits throw a
    // JSONException is logged and left out. The returned array keeps the order of the input list,
    // and an empty list gives an empty array.
    public static JSONArray buildTransactionResponses(ArrayList<String> responses, FieldRule invoiceDetails,
            CallbackType callbackType, DataField responseField) {
        JSONArray array = new JSONArray();
        for (String response : responses) {
            JSONObject object = JsonResponses.parseObject(response);
            if (object != null) {
                try {
                    // putOpt with a null value adds nothing, so an empty label, hint or code
                    // leaves its key out instead of writing an empty string.
                    object.putOpt("invoiceNumber",
                            TextUtils.isEmpty(invoiceDetails.label) ? null : invoiceDetails.label);
                    object.putOpt("customReference",
                            TextUtils.isEmpty(invoiceDetails.hint) ? null : invoiceDetails.hint);
                    object.putOpt("transactionNotes",
                            TextUtils.isEmpty(invoiceDetails.code) ? null : invoiceDetails.code);
                    // query string callbacks only carry the selected response field
                    if (callbackType == CallbackType.QueryStringCallbackUrl) {
                        // Every DataField key except Unknown and the requested responseField is
                        // removed. For example, with responseField set to one field, only that
                        // field's key survives among the DataField keys, and keys outside the enum
                        // are untouched.
                        for (DataField field : DataField.values()) {
                            if (field != DataField.Unknown && responseField != field) {
                                object.remove(field.key);
                            }
                        }
                    }
                    // This is inside the try, so an object whose putOpt threw never reaches the
                    // array.
                    array.put(object);
                } catch (JSONException e) {
                    Logger.logException(logTag, e);
                }
            }
        }
        return array;
    }

    public void onPrinterConnected() {
    }

    public void onSaleReset() {
    }

    @Override
    public List<FragmentDescriptor> getNavigationItems() {
        // Maps the requested tender type to the drawer's sale entry. A null type gives the tender
        // picker; Keyed, KeyedOnPinPad, Credit and Cash give their own screens; any other type
        // gives a null class, which selectNavigationItem ignores.
        TenderType2 tenderType = transactionInfo.tenderType;
        return CommonUtils.createNavigationItems(this, R.string.navigationdrawer_label_sale, tenderType == null
                ? TenderPickerFragment.class
                : tenderType == TenderType2.Keyed ? KeyedPaymentFragment.class
                : tenderType == TenderType2.KeyedOnPinPad ? PaymentKeyedOnPinpadFragment.class
                : tenderType == TenderType2.Credit ? CardTenderFragment.class
                : tenderType == TenderType2.Cash ? PaymentCashFragment.class : null, false, false, false, false);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Keeps the saved bundle for the base activity. onSaveInstanceState clears it again.
        this.savedState = savedInstanceState;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Inflates the layout before the drawer is set up, because initNavigationDrawer and
        // onCreate use the drawer views.
        setContentView(R.layout.activity_app_link);
        initNavigationDrawer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.logLatency("Create App Link Activity");
        // Assigned before super.onCreate, so any override the base class calls while creating,
        // such as getNavigationItems, sees the request info set. On recreation the saved copy wins
        // over the intent extra.
        transactionInfo = savedInstanceState != null
                ? savedInstanceState.getParcelable(SAVE_KEY_APPLINK_TRANSACTION_INFO)
                : getIntent().getParcelableExtra("INTENTEXTRA_APPLINKTRANSACTIONINFO");
        super.onCreate(savedInstanceState);

        // Asks for the permission when it is missing, so the sale is only built here when
        // permission is already held. Otherwise onRequestPermissionsResult builds it once the user
        // grants it.
        boolean permissionGiven = checkLocationPermission();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Loader id 202 is the id that onCreateLoader and onLoadFinished look for to query the
        // cart and start the totals calculation.
        LoaderManager.getInstance(this).initLoader(202, null, this);

        if (savedInstanceState != null) {
            sale = (PaymentTransaction) savedInstanceState.getSerializable(SAVE_KEY_CURRENT_SALE);
            try {
                // onSaveInstanceState always writes this string, so the saved response array comes
                // back in its original order.
                applinkJson = new JSONArray(savedInstanceState.getString(SAVE_KEY_TRANSACTION_RESPONSE_JSON));
            } catch (JSONException e) {
                Logger.logException(logTag, e);
            }
            settingsSelected = savedInstanceState.getBoolean(SAVE_KEY_SETTINGS_SELECTED);
        } else {
            // On first launch the sale object exists even when permission is still pending, so
            // callbacks that touch sale do not see null before initSaleFromTransaction runs.
            sale = new PaymentTransaction(1L, 2, 4);
            if (permissionGiven) {
                initSaleFromTransaction(transactionInfo);
            }
        }

        // The toggle is stored in the base class's drawerToggle field and also kept locally, so it
        // can be registered as the drawer listener.
        AppLinkDrawerToggle toggle = (AppLinkDrawerToggle) (this.drawerToggle = new AppLinkDrawerToggle(this, this,
                drawerLayout, R.string.navigationdrawer_home_button_content_description,
                R.string.navigationdrawer_home_button_content_description));

        drawerLayout.addDrawerListener(toggle);

        // A drawer tap counts as user interaction before the chosen item is opened through
        // selectNavigationItem.
        drawerList.setOnItemClickListener((view, view1, position, id) -> {
            FragmentDescriptor fragmentDescriptor = (FragmentDescriptor) view.getItemAtPosition(position);
            onUserInteraction();
            selectNavigationItem(position, fragmentDescriptor);
        });

        // The drawer's cancel button is wrapped in ThrottledClickListener, so repeated taps are
        // not each handled directly as a cancel request.
        findViewById(R.id.navigationdrawer_button_canceltransaction).setOnClickListener(ThrottledClickListener.wrap(v -> showCancelTransactionDialog()));
    }

    // Shows the confirmation dialog under a tag that getSupportedDialogTags lists. Its positive
    // answer reaches onDialogPositiveResponse, which finishes with a cancelled response.
    public final void showCancelTransactionDialog() {
        String title = getString(R.string.applink_dialog_canceltransaction_title);
        String message = getString(R.string.applink_dialog_canceltransaction_message);
        String positiveAction = getString(R.string.applink_dialog_canceltransaction_button_positive);
        String negativeAction = getString(R.string.applink_dialog_canceltransaction_button_negative);
        AlertDialogRequest request = new AlertDialogRequest(title, message, "DIALOG_APPLINK_CONFIRM_CANCEL_TRANSACTION");
        request.positiveText = positiveAction;
        request.negativeText = negativeAction;
        request.show(getSupportFragmentManager());
    }

    // Opens the drawer item's screen as the only entry on the back stack. The item is checked and
    // the drawer closed first, so the drawer closes even when no new screen is opened.
    public final void selectNavigationItem(int position, FragmentDescriptor item) {
        TenderType2 keyedTender = TenderType2.Keyed;
        Logger.debugWithTag(logTag, StringUtils.concat("selectNavigationListItem::", position), Logger.LogLevel.DEBUG);
        ListView drawerList = this.drawerList;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView, true);
        }

        Class fragmentToSwitchTo = item.fragmentClass;

        // Leaving settings only clears the flag. Because this is an else-if, the keyed preference
        // below is not applied on that same tap.
        if (settingsSelected && !SettingsFragment.class.equals(fragmentToSwitchTo)) {
            settingsSelected = false;
        } else if (CardTenderFragment.class.equals(fragmentToSwitchTo) && keyedTender == sale.lastStatus) {
            // Prefer Keyed Tender to CardTender if tender is keyed to start with
            fragmentToSwitchTo = KeyedPaymentFragment.class;
        }

        if (fragmentToSwitchTo != null) {
            Fragment activityFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
            // don't need to reload a fragment if it's already at the top of the stack.
            if (activityFragment == null || !activityFragment.getClass().equals(fragmentToSwitchTo)) {
                BaseFragment newFragment;
                try {
                    // The class is instantiated by reflection. Any failure, including a class that
                    // is not a BaseFragment, is logged and skipped, so a bad drawer entry does
                    // nothing.
                    newFragment = (BaseFragment) fragmentToSwitchTo.newInstance();
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                    newFragment = null;
                }
                if (newFragment != null) {
                    actionBarTitle = newFragment.getScreenTitle(this);

                    TenderType2 newTenderType = TenderType2.Credit;

                    String screenTag = newFragment.getClass().getName();

                    activityFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
                    if (activityFragment == null || !activityFragment.getClass().equals(newFragment.getClass())) {
                        setActionBarTitle(newFragment.getScreenTitle(this));

                        try {
                            // The back stack is cleared before the replace, so the new screen is
                            // the single entry that onBackStackChanged and onBackPressed treat as
                            // root.
                            clearBackStack();

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.activity_main_container, newFragment, screenTag);
                            // The entry is named with the fragment's class name.
                            // onBackStackChanged compares that name with the root screen class
                            // names to decide whether the drawer is enabled.
                            transaction.addToBackStack(newFragment.getClass().getName());
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                            // The commit allows state loss, so a drawer selection made after the
                            // state is saved still switches screens instead of throwing.
                            transaction.commitAllowingStateLoss();

                            // remember last selected tender type
                            if (newFragment instanceof CardTenderFragment || newFragment instanceof PaymentKeyedOnPinpadFragment) {
                                // Card and PIN-pad screens both record Credit, while keyed, cash
                                // and picker screens record their own types. Any other screen
                                // leaves lastStatus as it was.
                                sale.lastStatus = newTenderType;
                            } else if (newFragment instanceof KeyedPaymentFragment) {
                                sale.lastStatus = keyedTender;
                            } else if (newFragment instanceof PaymentCashFragment) {
                                sale.lastStatus = TenderType2.Cash;
                            } else if (newFragment instanceof TenderPickerFragment) {
                                sale.lastStatus = TenderType2.Unknown;
                            }

                            // Set after the commit, so it is true only when the screen that was
                            // just shown is settings.
                            settingsSelected = newFragment instanceof SettingsFragment;
                        } catch (Exception e) {
                            Logger.logException(screenTag, e);
                        }

                    }
                    restoreActionBar();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every supported dialog tag is routed to this activity while it is in the foreground.
        // onStop removes the same tags.
        for (String dialogTag : getSupportedDialogTags()) {
            ShownEventBus.INSTANCE.statusByTag.put(dialogTag, this);
        }

        // The title is taken from the top fragment again, since the back stack can change while
        // the activity is stopped.
        setActionBarTitleToTopFragment(getSupportFragmentManager());

        PaymentAmounts info = transactionInfo;
        if (info.startReaderDetection) {
            info.startReaderDetection = false;

            // The reader connected before the sale shows its state. Otherwise the flag is still
            // consumed.
            if (getReaderManager().isConnected()) {
                refreshReaderState();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        for (String dialogTag : getSupportedDialogTags()) {
            ShownEventBus.INSTANCE.statusByTag.remove(dialogTag);
        }
    }

    public final ArrayList<String> getSupportedDialogTags() {
        final ArrayList<String> supportedDialogs = new ArrayList<>();
        supportedDialogs.add("DIALOG_PERMISSION_REQUIRED_LOCATION");
        supportedDialogs.add("DIALOG_APPLINK_TRANSACTION_CALLBACKURL_POST_FAIL");
        supportedDialogs.add("session_expired");
        supportedDialogs.add("DIALOG_INVALID_SESSION");
        supportedDialogs.add("DIALOG_APPLINK_CONFIRM_CANCEL_TRANSACTION");
        supportedDialogs.add("DIALOG_PERIPHERAL_BLUETOOTH_FORGET");
        supportedDialogs.add("DIALOG_DEMOMODE_REMINDER");
        supportedDialogs.add("DIALOG_UATMODE_REMINDER");
        supportedDialogs.add("DIALOG_READER_SETUP_FAILED_WITH_NO_RETRY");
        supportedDialogs.add("DIALOG_READER_SETUP_FAILED_WITH_RETRY");
        supportedDialogs.add("DIALOG_TXN_DECLINED_UNSUPPORTED_FIRMWARE");

        return supportedDialogs;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Fragment states still pending go into the bundle first. savedState is then cleared so
        // the old bundle is not reused after a new one is written.
        BaseReaderActivity.saveFragmentStates(pendingStates, b);
        this.savedState = null;

        PaymentTransaction sale = this.sale;
        if (sale != null) {
            // The sale and the request info are saved together, and only when a sale exists.
            // onCreate reads both whenever a bundle is present.
            b.putSerializable(SAVE_KEY_CURRENT_SALE, sale);
            b.putParcelable(SAVE_KEY_APPLINK_TRANSACTION_INFO, transactionInfo);
        }

        // the bundle doesn't maintain ordering so we need to send over the array of JSON objects as a JSON array
        // and parse it on the other side.
        b.putString(SAVE_KEY_TRANSACTION_RESPONSE_JSON, applinkJson.toString());
        b.putBoolean(SAVE_KEY_SETTINGS_SELECTED, settingsSelected);
        // True when the signature screen is on top, so the saved state records whether forced
        // orientation should be skipped.
        b.putBoolean("DONT_FORCE_ORIENTATION", getTopFragment(getSupportFragmentManager()) instanceof SignatureFragment);
    }

    @Override
    public void onTagError(String dialogTag) {
    }

    /** The negative button (ShownEventBus's onTagFound). */
    @Override
    public void onTagFound(String dialogTag) {
        onDialogNegativeResponse(dialogTag);
    }

    /** The positive button (ShownEventBus's onTagLost). */
    @Override
    public void onTagLost(String dialogTag) {
        onDialogPositiveResponse(dialogTag);
    }

    // Acts on the negative answer of a routed dialog. Tags not listed here do nothing.
    public void onDialogNegativeResponse(String dialogTag) {
        switch (dialogTag) {
            case "DIALOG_DEMOMODE_REMINDER":
            case "DIALOG_UATMODE_REMINDER":
                // Closing a demo or test-mode reminder with the negative button ends the request
                // as cancelled.
                applinkJson.put(JsonResponses.cancelledResponse());
                finishWithResult(RESULT_CANCELED);
                break;

            case "DIALOG_PERMISSION_REQUIRED_LOCATION":
                // Asks for location again, so permission can still be granted from the same
                // dialog.
                checkLocationPermission();
                break;

            case "DIALOG_READER_SETUP_FAILED_WITH_RETRY":
                if (getReaderManager().isConnected()) {
                    // Setup runs again only while a reader is still connected. Otherwise the
                    // dialog just closes.
                    setupReaderIfRequired();
                }
                break;

            case "DIALOG_TXN_DECLINED_UNSUPPORTED_FIRMWARE":
                cancelTransaction(false);
                break;
        }
    }

    // Acts on the positive answer of a routed dialog. Tags not listed here do nothing.
    public void onDialogPositiveResponse(String dialogTag) {
        switch (dialogTag) {
            case "DIALOG_PERMISSION_REQUIRED_LOCATION":
                startActivity(getAppSettingsIntent());
                break;

            case "DIALOG_APPLINK_TRANSACTION_CALLBACKURL_POST_FAIL":
                // After a failed callback post, the cart summary is shown so the result can be
                // handed back from there.
                showCartScreen();
                break;

            case "session_expired":
                // This clears every registered listener on the shared bus, not just this
                // activity's tags, before the activity finishes.
                ShownEventBus.INSTANCE.statusByTag.clear();
                // stringLabels holds the responses of payments already made. With at least one,
                // those responses are returned with RESULT_OK; with none, a fixed session error is
                // returned as cancelled.
                if (sale.stringLabels.size() != 0) {
                    // a previous payment exists, so report it as successful
                    applinkJson = buildTransactionResponses(sale.stringLabels, sale.mode,
                            getTransaction().getDeeplinkBehavior().primary,
                            getTransaction().getDeeplinkBehavior().secondary);
                    finishWithResult(RESULT_OK);
                } else {
                    applinkJson.put(JsonResponses.parseObject("{\"responseCode\":\"4995\",\"clerkDisplay\":\"Invalid or Expired Session\"}"));
                    finishWithResult(RESULT_CANCELED);
                }
                break;

            case "DIALOG_APPLINK_CONFIRM_CANCEL_TRANSACTION":
                // Cancelling adds only a cancelled response to the existing array. Unlike
                // cancelTransaction, it does not rebuild the array from payments already made.
                applinkJson.put(JsonResponses.cancelledResponse());
                finishWithResult(RESULT_CANCELED);
                break;

            case "DIALOG_PERIPHERAL_BLUETOOTH_FORGET":
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;

            case "DIALOG_READER_SETUP_FAILED_WITH_RETRY":
                // Setup is rerun for the connected reader.
                if (getReaderManager().isConnected()) {
                    setupReaderIfRequired();
                }
                break;

            case "DIALOG_INVALID_SESSION":
                // Same fixed session error that session_expired uses when there are no payments,
                // also finishing as cancelled.
                applinkJson.put(JsonResponses.parseObject("{\"responseCode\":\"4995\",\"clerkDisplay\":\"Invalid or Expired Session\"}"));
                finishWithResult(RESULT_CANCELED);
                break;
        }
    }

    public void onReaderDisconnected() {
    }

    public boolean isReaderRequired() {
        return true;
    }

    @Override
    public ProductListLoader getSelectedItems() {
        // Each call asks the account manager for a new data store, as getProductListLoader does.
        return getProductListLoader();
    }

    public ProductListLoader getProductListLoader() {
        return getAccountManager().createDataStore();
    }

    public boolean isLogoutAllowed() {
        return false;
    }

    /** The sale's total with its tip. */
    @Override
    public String getSessionId() {
        return getFormattedTotal();
    }

    public String getFormattedTotal() {
        // The sale's final amount, formatted with the activity's amount format. getSessionId and
        // showCartScreen use this text.
        return getAmountFormat().format(sale.getFinalAmount());
    }

    @Override
    public void showSignatureScreen() {
        if (getResources().getBoolean(R.bool.prevent_landscape_orientation)) {
            if (getResources().getBoolean(R.bool.prevent_landscape_orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // The drawer is hidden and open dialogs are dismissed, so nothing covers the signature
        // screen or leads away from it.
        showNavigationDrawer(false);

        dismissDialogs();

        final String customerName = sale.getLabel();

        // The signature screen gets the customer label, service type, formatted settled amount and
        // approval state. It is pushed as a new back stack entry.
        pushFragment(R.id.activity_main_container, SignatureFragment.newInstance(customerName, sale.serviceType,
                getAmountFormat().format(sale.settledAmount), sale.isApproved(), false), true);
    }

    /** The cart's totals are worked out (PaymentTransaction's refresh listeners). */
    @Override
    public void onRefresh() {
        onCartLoaded();
    }

    // The sale's refresh listener. The first call starts the cart update with the request's tax
    // rate; every later call checks what is still due.
    public void onCartLoaded() {
        if (!transactionStarted) {
            transactionStarted = true;

            // update the sale with the tax rate sent in the applink request
            sale.executeAsync(new UpdateCartItemsTask(sale, getUserSession().createDataStore(), getContentResolver(),
                    getUserSession().getTerminalSettings(), BigDecimal.valueOf(transactionInfo.taxRate.doubleValue())));
        } else {
            // Until a payment is made, all of the cart's total with the tip is due.
            if (sale.stringLabels.isEmpty()) {
                // With no payment responses yet, the whole final amount is still due. After a
                // partial payment the remaining amount is left as the payment code set it.
                sale.remainingAmount = sale.getFinalAmount();
            }
            // A zero remainder ends the sale straight away. For example, when all of the final
            // amount has been paid, this branch completes the request without showing another
            // tender screen.
            if (sale.remainingAmount.signum() == 0) {
                onTransactionComplete();
            }
            else {
                // The tender screen is opened only when the container is empty and the back stack
                // has no entries, so repeated refreshes do not stack more screens.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0
                        && getSupportFragmentManager().findFragmentById(R.id.activity_main_container) == null) {
                    showPaymentScreen();
                }
                if (isTopFragmentOfType(getSupportFragmentManager())) {
                    // While a tender screen is on top, its title shows the formatted amount still
                    // due, for example the whole total before any payment.
                    setActionBarTitle(getFormattedAmountDue());
                    restoreActionBar();
                }
            }
        }
    }

    /** True while a tender screen is on top. */
    public boolean isTopFragmentOfType(FragmentManager fragmentManager) {
        return getTopFragment(fragmentManager) instanceof BaseTenderFragment2;
    }

    public final void showPaymentScreen() {
        // Always opens the screen for the tender type in the request, not the last type chosen.
        // onRetryTender uses lastStatus instead.
        onTenderSelected(transactionInfo.tenderType);
    }

    public void onReaderConnecting() {
    }

    public String getFormattedAmountDue() {
        // The remaining amount, formatted the same way as the total.
        return getAmountFormat().format(sale.remainingAmount);
    }

    public boolean isSingleTransaction() {
        return true;
    }

    public boolean hasTipAmount() {
        return transactionInfo.tipAmount > 0.0;
    }

    public int getDemoModeNegativeButton() {
        return R.string.demomode_alert_reminder_button_negative_cancel;
    }

    public int getUatModeNegativeButton() {
        return R.string.uatmode_alert_reminder_button_negative_cancel;
    }

    public boolean isOfflineModeAllowed() {
        return false;
    }

    public boolean isReaderAttached() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        // True when some fragment fills the container, unless it is a CardTenderFragment that is
        // added.
        return fragment != null && (!(fragment instanceof CardTenderFragment) || !fragment.isAdded());
    }

    /** A payment went through (the tender screens' finishTender). */
    @Override
    public void finishTender() {
        // No tip, entry data or raw track data is passed on from here; only the sale's service
        // type goes along.
        onPaymentAuthorized(null, sale.serviceType, null, true);
    }

    public void onPaymentAuthorized(String tipAmount, EntryMode entryMode, String rawTrackData, boolean confirmed) {
        if (getResources().getBoolean(R.bool.prevent_landscape_orientation)) {
            lockOrientationIfNeeded();
        }

        // A split sale with something still due goes back to a tender screen for the rest.
        // Otherwise, including a split sale paid in full, the receipt follows.
        if (sale.split && sale.remainingAmount.compareTo(BigDecimal.ZERO) != 0) {
            showPaymentScreen();
        } else {
            showReceiptScreen();
        }
    }

    @Override
    public void onVersionsClicked() {
        onShowAppVersions();
    }

    public void onShowAppVersions() {
        // Runs only when a settings fragment is attached. The title is set before the pane
        // changes.
        if (mainFragment != null) {
            actionBarTitle = getString(R.string.settings_appversions_title);
            mainFragment.showInPane(new AppVersionsFragment());
        }
    }

    @Override
    public void onTermsClicked() {
        if (mainFragment != null) {
            TermsFragment terms = new TermsFragment();
            Bundle args = new Bundle();
            // Tells the terms screen it was opened from settings.
            args.putSerializable("LaunchType", TermsFragment.LaunchType.SETTINGS);
            terms.setArguments(args);
            mainFragment.showInPane(terms);
        }
    }

    /** Shows the reader screen in the settings pane, in place of the reader screen shown there. */
    @Override
    public void showReaderScreen(Fragment screen) {
        if (mainFragment != null) {
            Fragment current = mainFragment.getCurrentFragment();
            // When a reader list or connect screen is in the pane, one back stack entry is popped
            // first, so reader screens replace each other instead of piling up.
            if (current instanceof ManageReadersFragment || current instanceof ConnectNewReaderFragment) {
                getSupportFragmentManager().popBackStack();
            }
            mainFragment.showInPane(screen);
        }
    }

    /** The reader info dialog's forget: the reader list forgets the reader. */
    @Override
    public void forgetReader(DeviceInfo reader) {
        // The forget runs only while the reader list is the pane's current screen. Otherwise the
        // request is dropped without refreshing the reader state.
        if (mainFragment != null && mainFragment.getCurrentFragment() instanceof ManageReadersFragment) {
            ((ManageReadersFragment) mainFragment.getCurrentFragment()).forgetBluetoothReader(reader);
            refreshReaderState();
        }
    }

    @Override
    public void onTroubleshootClicked() {
        onShowTroubleshoot();
    }

    public void onShowTroubleshoot() {
        if (mainFragment != null) {
            actionBarTitle = getString(R.string.settings_troubleshoot_title);
            mainFragment.showInPane(new TroubleshootFragment());
        }
    }

    /**
     * A receipt printer was paired: it is kept as paired, and the receipt printers list, when
     * settings shows it, lists it; a pairing in the background is told by a notification.
     */
    public void onReaderPaired(ReaderDevice device, boolean inBackground) {
        // The device is stored as paired and the reader state refreshed before the UI is told, in
        // both the background and foreground cases.
        PairedDeviceStore.setPairedDevice(device);
        refreshReaderState();
        if (inBackground) {
            PairingNotifier.showNotification(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        } else {
            SettingsFragment settingsFragment = mainFragment;
            if (settingsFragment != null) {
                Fragment selectedFragment = settingsFragment.detailFragment;
                if (selectedFragment instanceof ReceiptPrintersFragment) {
                    ((ReceiptPrintersFragment) selectedFragment).refreshPrinterList();
                }
            }
        }
    }

    /** The reader list's switch to the ways of connecting a new reader. */
    @Override
    public void showEmptyState() {
        onConnectNewReader();
    }

    public void onConnectNewReader() {
        // As with the other settings screens, nothing happens unless a settings fragment is
        // attached.
        if (mainFragment != null) {
            actionBarTitle = getString(R.string.settings_connectnewreader_title);
            mainFragment.showInPane(new ConnectNewReaderFragment());
        }
    }

    // Reader details are passed on only when the reader list is the settings detail screen.
    // Otherwise they are dropped.
    public void onDeviceInfoReceived(DeviceInfo info) {
        SettingsFragment settingsFragment = mainFragment;
        if (settingsFragment != null) {
            Fragment selectedFragment = settingsFragment.detailFragment;
            if (selectedFragment instanceof ManageReadersFragment) {
                ((ManageReadersFragment) selectedFragment).showReaderInfo(info);
            }
        }
    }

    public void onPrinterSelected(String dialogTag) {
    }

    public void onReaderReady() {
        refreshReaderState();
    }

    public void onReaderRemoved() {
        refreshReaderState();
    }

    // Enables the drawer only on a root screen: an empty back stack, or one entry named after a
    // tender screen, the picker or settings. For example, a receipt pushed over card tender makes
    // two entries, so the drawer is disabled.
    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            boolean onRootFragment = false;

            int backStackEntryCount = fm.getBackStackEntryCount();
            if (backStackEntryCount == 1) {
                // Entry names are the class names that selectNavigationItem passes to
                // addToBackStack, so this compares the name of the single entry with those
                // classes.
                String fragmentTitle = fm.getBackStackEntryAt(0).getName();
                if (CardTenderFragment.class.getName().equals(fragmentTitle)
                        || PaymentCashFragment.class.getName().equals(fragmentTitle)
                        || PaymentKeyedOnPinpadFragment.class.getName().equals(fragmentTitle)
                        || KeyedPaymentFragment.class.getName().equals(fragmentTitle)
                        || TenderPickerFragment.class.getName().equals(fragmentTitle)
                        || SettingsFragment.class.getName().equals(fragmentTitle)) {
                    onRootFragment = true;
                }
            } else if (backStackEntryCount == 0) {
                onRootFragment = true;
            }

            if (onRootFragment) {
                setDrawerEnabled(true);
            } else {
                setDrawerEnabled(false);
            }

            setActionBarTitleToTopFragment(fm);
        }
    }

    @Override
    public void onLogoutRequested() {
    }

    public void onCartUpdated() {
    }

    public void onSettingsClosed() {
    }

    public void onPrintComplete() {
    }

    public void onReaderStatusMessage(String message) {
    }

    ///////////////////////////////////////////////////////////////////////////
    //  LoaderCallbacks<Cursor>
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any loader id other than 202 gets an empty URI.
        Uri uri = Uri.EMPTY;
        if (id == 202) {
            uri = ContentUris.withAppendedId(RoamPayProvider.CONTENT_ID_URI_BASE_CART, 1L);
        }

        // Queries the cart URI with no projection and no selection. The single argument is the
        // string of cart id 1.
        return new CursorLoader(this, uri, null, null, new String[]{Long.toString(1L)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Only the cart loader starts the totals calculation. Its end comes back through the
            // sale's refresh listener, which is onRefresh.
            if (loader.getId() == 202) {
                sale.startTotalsCalculation(this.getContentResolver(), data,
                        getUserSession().createDataStore(), getUserSession().getTerminalSettings());
            }

            // Product observers are notified after every load, whatever the loader id. Any
            // exception in this step or in the totals call is logged, and the load is otherwise
            // ignored.
            loader.getContext().getContentResolver().notifyChange(RoamPayProvider.CONTENT_URI_PRODUCT, null);
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Product observers are notified when the cart cursor is released, as they are after a
        // load.
        loader.getContext().getContentResolver().notifyChange(RoamPayProvider.CONTENT_URI_PRODUCT, null);
    }

    public final void showCartScreen() {
        showNavigationDrawer(false);

        // The summary shows the sale label, the formatted total from getSessionId, and whether the
        // sale has a pending note. It replaces the current screen with slide animations.
        replaceFragment(R.id.activity_main_container, PaymentSummaryFragment.newInstance(sale.getLabel(),
                getSessionId(), true, sale.pendingNote != null), true, R.anim.push_up_in, R.anim.push_left_out,
                R.anim.push_right_in, R.anim.push_down_out);
    }

    // Builds the sale from the request as one quick product and one cart row. It registers this
    // activity for refreshes, so the cart load and totals lead to onCartLoaded.
    public final void initSaleFromTransaction(PaymentAmounts transactionInfo) {
        // the sale is created from the single line item of the applink request
        sale.reset();
        // The requested amount is what is charged: the merchant's calculation order, the request's
        // tax included in the price, and no discount.
        sale.session = getTransaction().getCalculationLogic();
        // Both flag sets are replaced with new objects, and the amount flags are marked active.
        sale.reader = new AmountFlags(true, true, true, true);
        sale.reader.active = true;
        sale.terminalConfig = new TaggedFlags(false, false, false, false);
        sale.itemCount = 1;

        // Without this listener, onRefresh and so onCartLoaded would never run, and no tender
        // screen would open.
        sale.addRefreshListener(this);

        // Reads the field rather than the parameter. onCreate and onRequestPermissionsResult both
        // pass the field, so the two agree.
        getTransaction().getTips().setEnabled(this.transactionInfo.tipAmount > 0.0);

        // The item title is the base label followed by the item count, which is 1 here.
        String str = getString(R.string.cart_label_basenamefornewitem) + " " + sale.itemCount;

        // amounts arrive in cents
        BigDecimal priceBD = BigDecimal.valueOf(transactionInfo.amount.doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP).divide(BigDecimal.valueOf(100L), BigDecimal.ROUND_HALF_UP);
        // The same test sets both flags: any positive tax rate makes the item taxable with tax
        // included in its price, and a rate of 0 clears both.
        boolean isTaxable = transactionInfo.taxRate > 0.0;

        // The rate is rounded half up to two decimals. For example, 8.875 becomes 8.88 and 7.5
        // becomes 7.50.
        BigDecimal taxRateBD = BigDecimal.valueOf(transactionInfo.taxRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
        boolean priceIncludesTax = transactionInfo.taxRate > 0.0;

        ContentResolver localResolver = this.getContentResolver();
        Uri itemUri = RoamPayProvider.CONTENT_URI_PRODUCT;

        ContentValues values = new ContentValues();
        values.put("title", str);
        values.put("subTitle", (String) null);
        values.put("price", priceBD.toPlainString());
        values.put("isTaxable", isTaxable);
        values.put("taxRate", taxRateBD.toPlainString());
        values.put("itemNumber", (String) null);
        values.put("newFlag", false);
        values.put("isQuick", true);
        values.put("description", (String) null);
        values.put("features", (String) null);
        values.put("imagePath", (String) null);
        values.put("priceIncludesTax", priceIncludesTax);

        // The new product's id comes from the URI the insert returns. It links the cart row
        // inserted next to this product.
        long productId = RoamPayProvider.getIdFromUri(localResolver.insert(itemUri, values));
        localResolver.insert(RoamPayProvider.CONTENT_URI_CART, ShopDatabase.cartItemValues(sale.cartId, productId, 1));
        // This cart's URI is notified so its observers, such as a cursor loader on that cart, load
        // the new row.
        localResolver.notifyChange(ContentUris.withAppendedId(RoamPayProvider.CONTENT_ID_URI_BASE_CART, sale.cartId), null);

        // Same conversion as the price: a tip of 250 becomes 250.00 divided by 100, which is 2.50.
        BigDecimal tipAmountBD = BigDecimal.valueOf(transactionInfo.tipAmount.doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP).divide(BigDecimal.valueOf(100L), BigDecimal.ROUND_HALF_UP);

        sale.tipApplied = true;
        sale.pendingAmount = tipAmountBD;
        // The invoice details are kept on the sale. buildTransactionResponses later copies them
        // into every response.
        sale.mode = transactionInfo.invoiceDetails;

    }

    ///////////////////////////////////////////////////////////////////////////
    //  Navigation Drawer listeners
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.debugWithTag(logTag, StringUtils.builder("onAttachFragment: ").append(fragment.getClass().getSimpleName()).toString(), Logger.LogLevel.DEBUG);

        if (fragment instanceof SettingsFragment) {
            // The newest settings fragment to attach becomes mainFragment, which the settings and
            // reader callbacks use.
            mainFragment = (SettingsFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        final Fragment fragment = fragmentManager.findFragmentById(R.id.activity_main_container);
        BaseFragment baseFragment = null;
        if (fragment instanceof BaseFragment) {
            baseFragment = (BaseFragment) fragment;
        }

        // A single back stack entry is the root screen, so back never pops it. It asks to cancel,
        // or with a split balance due, whether to cancel the partial payments.
        boolean onRootFragment = 1 == fragmentManager.getBackStackEntryCount();
        if (onRootFragment) {
            if (sale.split && sale.remainingAmount.compareTo(BigDecimal.ZERO) != 0) {
                showPartialPaymentPrompt();
            } else {
                showCancelTransactionDialog();
            }
        } else if (baseFragment == null || !baseFragment.shouldHideToolbar()) {
            super.onBackPressed();
            // The title is reset to the newly revealed fragment after the pop.
            setActionBarTitleToTopFragment(fragmentManager);
        }
    }

    @Override
    public void setCartVisible(boolean showTip) {
        showCartItems(showTip);
    }

    public void showCartItems(boolean showTip) {
        CartItemsListDialog cartItemsListDialog = new CartItemsListDialog();
        Bundle localBundle = new Bundle();
        // The cart dialog is told whether to show the tip.
        localBundle.putBoolean("ARGKEY_SHOWTIP", showTip);
        cartItemsListDialog.setArguments(localBundle);
        cartItemsListDialog.show(getSupportFragmentManager(), "show_cart_items");
    }

    ///////////////////////////////////////////////////////////////////////////
    // PaymentListener
    ///////////////////////////////////////////////////////////////////////////
    public void onContinueToPayment() {
        showPaymentScreen();
    }

    public void onChangeTender() {
        showPaymentScreen();
    }

    public void onRetryTender() {
        // Reopens the screen for the tender last recorded on the sale, so a retry returns to the
        // same way of paying.
        onTenderSelected(sale.lastStatus);
    }

    @Override
    public void onTenderSelected(TenderType2 tenderType) {
        // A null tender opens the picker. Otherwise ordinals 0, 1 and 3 open card tender, 2 cash,
        // 4 keyed and 5 keyed-on-pinpad. Reordering TenderType2 changes this mapping.
        BaseTenderFragment2 newPayment;
        if (tenderType == null) {
            newPayment = new TenderPickerFragment();
        } else {
            // the fragment is chosen by the tender type's declaration order
            switch (tenderType.ordinal()) {
                case 0:
                case 1:
                case 3:
                    newPayment = new CardTenderFragment();
                    break;

                case 2:
                    newPayment = new PaymentCashFragment();
                    break;

                case 4:
                    newPayment = new KeyedPaymentFragment();
                    break;

                case 5:
                    newPayment = new PaymentKeyedOnPinpadFragment();
                    break;

                default:
                    newPayment = null;
                    break;
            }
        }
        // Any other ordinal pushes nothing and leaves sale.lastStatus unchanged.
        if (newPayment != null) {
            // Recorded before the push, so onRetryTender and the analytics in
            // onTransactionComplete see the chosen tender.
            sale.lastStatus = tenderType;
            pushFragment(R.id.activity_main_container, newPayment, true);
        }
    }

    public void onShowCart() {
        showCartScreen();
    }

    ///////////////////////////////////////////////////////////////////////////
    // SignatureFragment
    ///////////////////////////////////////////////////////////////////////////

    public void cancelTransaction(boolean saleFailed) {
        // The responses of payments already made go first and the cancelled response is appended,
        // so the caller gets both in order.
        applinkJson = buildTransactionResponses(sale.stringLabels, sale.mode,
                getTransaction().getDeeplinkBehavior().primary, getTransaction().getDeeplinkBehavior().secondary);
        applinkJson.put(JsonResponses.cancelledResponse());
        finishWithResult(RESULT_CANCELED);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ResultDialogListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onResultButtonClicked(int buttonId) {
        // Button 5 matches the id given to the declined dialog in showDeclinedResult.
        if (buttonId == 4) {
            // A decline without the continue capability completes the request only for card-based
            // tenders. For other tenders this button does nothing.
            if (!sale.isApproved() && !getResources().getBoolean(R.bool.capability_continue_on_declined_transaction)) {
                if (TenderType2.isCardBased(sale.lastStatus)) {
                    onTransactionComplete();
                }
            } else {
                // An approved sale, or a decline when the continue capability is on, goes to the
                // receipt.
                showReceiptScreen();
            }
        } else if (buttonId == 5) {
            // After a decline, the presenter mapped to the current tender screen is updated: the
            // card screen shows the decline and the PIN-pad screen refreshes.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
            if (fragment instanceof CardTenderFragment) {
                ((ConfirmationView) presenters.get(fragment)).showDeclined();
            } else if (fragment instanceof PaymentKeyedOnPinpadFragment) {
                ((PaymentDetailsPresenter) presenters.get(fragment)).notifyUpdated();
            }
        }
    }

    /** A declined or failed payment (the tender screens' showMessage). */
    @Override
    public void showMessage(String message) {
        showDeclinedResult(message);
    }

    public void showDeclinedResult(String message) {
        // The result dialog uses tag dialog_result and button id 5, which onResultButtonClicked
        // handles.
        ResultDialogFragment.newInstance(getString(R.string.paymentresult_alert_transactiondeclined_title),
                getDeclineMessage(message), false, R.drawable.transaction_retrieval_fail_tablet, 5)
                .show(getSupportFragmentManager(), "dialog_result");
    }

    ///////////////////////////////////////////////////////////////////////////
    // PaymentSummaryFragment
    ///////////////////////////////////////////////////////////////////////////
    public void onBatteryCheckResult(boolean canAcceptSale) {
        // When the reader can take the sale, keyed entry becomes the only screen and is recorded
        // as the tender. Otherwise the request ends with a fixed battery error.
        if (canAcceptSale) {
            sale.lastStatus = TenderType2.Keyed;

            clearBackStack();
            pushFragment(R.id.activity_main_container, new KeyedPaymentFragment(), true);
        } else {
            applinkJson.put(JsonResponses.parseObject("{\"responseCode\":\"6010\",\"clerkDisplay\":\"Reader Battery too low to complete payment\"}"));
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onReaderError(String errorCode, String dialogTag) {
        // Only this error code gets the battery dialog, under the tag the caller supplied, which a
        // touch outside cannot dismiss. Every other code goes to the base handling.
        if ("5027".equals(errorCode)) {
            AlertDialogRequest request = new AlertDialogRequest(getString(R.string.applink_dialog_batterytoolow_title),
                    getString(R.string.applink_dialog_batterytoolow_message), dialogTag);
            request.positiveText = getString(R.string.applink_dialog_batterytoolow_button_positive);
            request.negativeText = getString(R.string.applink_dialog_batterytoolow_button_negative);
            request.cancelableTouch = false;
            request.show(getSupportFragmentManager());
        } else {
            super.onReaderError(errorCode, dialogTag);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PaymentKeyedOnPinpadFragment
    ///////////////////////////////////////////////////////////////////////////

    public void onReaderUpdated() {

    }

    /** The PIN pad can't take the card (its firmware): another tender is chosen on the picker. */
    @Override
    public void onCancelTender() {
        // The back stack is cleared first, so the picker opened by the null tender is the only
        // screen.
        clearBackStack();
        onTenderSelected(null);
    }

    public boolean isTipScreenEnabled() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // OrderSummaryListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public PaymentTransaction getSale() {
        return sale;
    }

    /** The picker is the sale's first screen: leaving it cancels the sale. */
    @Override
    public void onCancel2() {
        showCancelTransactionDialog();
    }

    /** The payments made on the sale were cancelled. */
    @Override
    public void onSubmit() {
        // Ends the request as cancelled, with any responses from payments already made.
        cancelTransaction(false);
    }

    @Override
    public void setInputEnabled(boolean cancelled) {
        cancelTransaction(false);
    }

    @Override
    public void onRetry2() {
        showPartialPaymentPrompt();
    }

    /** Part of the sale is paid and the rest is not: cancelling voids the payments made (DIALOG_CANCELPARTIALAUTH_RESHOW). */
    public void showPartialPaymentPrompt() {
        showDialog(getString(R.string.paymentsignature_alert_partialauthtransactioncancel_title),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_message),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_button_positive),
                getString(R.string.paymentsignature_alert_partialauthtransactioncancel_button_negative), false,
                "DIALOG_CANCELPARTIALAUTH_RESHOW");
    }

    @Override
    public void onSignatureComplete(String transactionId, EntryMode entryMode, String amount, boolean offlineAllowed) {
        // The signature's transaction data is not passed on: the sale moves on exactly as after
        // any finished tender.
        finishTender();
    }

    /** The receipt is dealt with: the cart summary, whose button hands the result back. */
    @Override
    public void onContinue() {
        // The result is not returned here; the cart summary screen comes next.
        showCartScreen();
    }

    @Override
    public void startNewSale(String ref) {
        onTransactionComplete();
    }

    ///////////////////////////////////////////////////////////////////////////
    // CardTenderFragment
    ///////////////////////////////////////////////////////////////////////////

    /** The card application list's cancel: it cancels the card sale. */
    @Override
    public void onCancelled() {
        ((ConfirmationView) presenters.get(getTopFragment(getSupportFragmentManager()))).showConfirmed();
    }

    public void showReceiptScreen() {
        // The drawer is hidden and dialogs are dismissed before the receipt is pushed on top of
        // the current screen.
        showNavigationDrawer(false);
        dismissDialogs();
        pushFragment(R.id.activity_main_container, new ReceiptFragment(), true);
    }

    /////////////////////////////////////////////////////////////////////////
    // Process ResponseCode
    /////////////////////////////////////////////////////////////////////////
    public void onTransactionComplete() {
        PaymentTransaction sale = this.sale;
        // With recorded payments, the analytics use the last payment's entry mode, reader,
        // connection and tender; without them, they use the sale's own values.
        boolean hasPayments = !sale.items.isEmpty();
        EntryMode entryMode = hasPayments ? sale.serviceKind : sale.serviceType;
        ReaderModel readerModel = hasPayments ? sale.lastChangeState : sale.changeState;
        ReaderCommType commType = hasPayments ? sale.lastCancelState : sale.cancelState;
        TenderType2 tenderType = hasPayments ? sale.lastLockStatus : sale.lastStatus;
        AnalyticsTracker.INSTANCE.logEcommercePurchase(sale.getFinalAmount(), getTransaction().getCurrency().currencyCode,
                tenderType, readerModel, commType, entryMode, sale.isApproved(), hasPayments, isOffline(), true);
        // applinkJson is rebuilt from the payment responses before the post, so onResponseComplete
        // wraps exactly these.
        applinkJson = buildTransactionResponses(this.sale.stringLabels, this.sale.mode,
                getTransaction().getDeeplinkBehavior().primary, getTransaction().getDeeplinkBehavior().secondary);
        postResponseToCallbackUrl();
    }

    /** The responses were posted to the callback URL, or needed no post. */
    @Override
    public void onResponseComplete() {
        onCallbackPosted(JsonResponses.wrapTransactions(applinkJson));
    }

    public void onCallbackPosted(String response) {
        // Every path that reaches here finishes with RESULT_OK, whatever response text is passed
        // in.
        finishWithResult(RESULT_OK);
    }

    public boolean isAppLinkMode() {
        return true;
    }

    public boolean isHomeActivity() {
        return false;
    }

    public boolean canEditCart() {
        return false;
    }

    public boolean isReportingEnabled() {
        return false;
    }

    public boolean hasCancelTransactionButton() {
        return true;
    }

    public void onSessionExpired(boolean expired) {
        // The dialog appears only when expired is true. Its OK button reaches the session_expired
        // case of onDialogPositiveResponse.
        if (expired) {
            showDialog(getString(R.string.logout_alert_sessionexpired_title),
                    getString(R.string.logout_alert_sessionexpired_message),
                    getString(R.string.common_button_ok), null, false, "session_expired");
        }
    }

    public void onPrinterConnectionIssue(String printerName) {
        // If a dialog with this tag is already shown, no second one is added, so repeated
        // connection issues show it once.
        if (getSupportFragmentManager().findFragmentByTag("DIALOG_PRINTER_BLUETOOTH_CONNECTION_ISSUE") == null) {
            AlertDialogRequest request = new AlertDialogRequest(getString(R.string.settings_printer_dialog_connectionissue_title),
                    String.format(getString(R.string.settings_printer_dialog_connectionissue_message), printerName),
                    "DIALOG_PRINTER_BLUETOOTH_CONNECTION_ISSUE");
            request.positiveText = getString(R.string.settings_printer_dialog_connectionissue_button);
            // Neither back nor an outside touch closes it, so only its button dismisses it.
            request.cancelableBack = false;
            request.cancelableTouch = false;
            request.show(getSupportFragmentManager());
        }
    }

    public void onUnsupportedFirmwareDecline() {
        String title = getString(R.string.firmwareupdate_alert_transactiondeclined_title);
        String message = getString(R.string.firmwareupdate_alert_transactiondeclined_message);
        String negativeAction = getString(R.string.firmwareupdate_alert_transactiondeclined_button_negative);
        String positiveAction = getString(R.string.firmwareupdate_alert_transactiondeclined_button_positive);
        // Its negative answer reaches onDialogNegativeResponse, which cancels the transaction.
        AlertDialogRequest request = new AlertDialogRequest(title, message, "DIALOG_TXN_DECLINED_UNSUPPORTED_FIRMWARE");
        request.negativeText = negativeAction;
        request.positiveText = positiveAction;
        request.cancelableBack = false;
        request.cancelableTouch = false;
        request.show(getSupportFragmentManager());
    }

    public void onOfflineDuringPartialAuth() {
        // A dialog that only the positive button can close.
        AlertDialogRequest request = new AlertDialogRequest(getString(R.string.offlineduringpartialauth_alert_title),
                getString(R.string.offlineduringpartialauth_alert_message),
                "DIALOG_OFFLINEDURINGPARTIALAUTH");
        request.positiveText = getString(R.string.offlineduringpartialauth_alert_button);
        request.cancelableBack = false;
        request.cancelableTouch = false;
        request.show(getSupportFragmentManager());
    }

    /////////////////////////////////////////////////////////////////////////
    // Peripheral
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCategorySelected(int selectedPosition) {
        onSettingsCategorySelected(selectedPosition);
    }

    public void onSettingsCategorySelected(int selectedPosition) {
        SettingsFragment mainFragment = this.mainFragment;
        if (mainFragment != null) {
            // showDetail can return null, and then the title keeps its previous value.
            BaseFragment fragment = mainFragment.showDetail(selectedPosition);
            if (fragment != null) {
                actionBarTitle = fragment.getScreenTitle(this);
            }
        }
    }

    @Override
    public void showSettingsScreen(Class fragmentClass) {
        super.showSettingsScreen(fragmentClass);
    }

    @Override
    public ArrayList<SettingsCategoryFragment.CategoryItem> getCategories() {
        ArrayList<SettingsCategoryFragment.CategoryItem> categories = new ArrayList<>();

        // Reader management and help are always listed, with receipt printers between them only
        // when printing is supported.
        categories.add(new SettingsCategoryFragment.CategoryItem(SettingsCategoryFragment.CategoryType.ITEM_MANAGEREADERS, "settings_listitem_managereaders"));
        if (isPrinterSupported()) {
            categories.add(new SettingsCategoryFragment.CategoryItem(SettingsCategoryFragment.CategoryType.ITEM_RECEIPTPRINTERS, "settings_listitem_receiptprinters"));
        }
        categories.add(new SettingsCategoryFragment.CategoryItem(SettingsCategoryFragment.CategoryType.ITEM_HELP, "settings_listitem_help"));

        return categories;
    }

    public void showPaymentAlert(int alertId) {
        String negativeText = null;
        String title;
        String message;
        String positiveText;
        String dialogTag;
        // Each known alert id selects texts and a tag. Ids 120, 136 and 113 hide the progress
        // first, and any other id returns without showing anything.
        switch (alertId) {
            case 107:
                title = getString(R.string.offlinelogin_alert_title);
                message = getString(R.string.offlinelogin_alert_message);
                positiveText = getString(R.string.offlinelogin_alert_button_negative);
                negativeText = getString(R.string.offlinelogin_alert_button_positive);
                dialogTag = "DIALOG_OFFLINE_LOGIN";
                break;
            case 120:
                hideProgress();
                title = getString(R.string.paymentinputcard_alert_swiperdecodeerror_title);
                message = getString(R.string.paymentinputcard_alert_swiperdecodeerror_message);
                positiveText = getString(R.string.common_button_continue);
                dialogTag = "swiper_decode_error";
                break;
            case 136:
                hideProgress();
                title = getString(R.string.paymentinput_alert_gpsisoff_title);
                message = getString(R.string.paymentinput_alert_gpsisoff_message);
                positiveText = getString(R.string.paymentinput_alert_gpsisoff_button_positive);
                negativeText = getString(R.string.paymentinput_alert_gpsisoff_button_negative);
                dialogTag = "DIALOG_GPS_IS_OFF";
                break;
            case 113:
                hideProgress();
                title = getString(R.string.paymentinputcard_alert_swipererror_title);
                message = getString(R.string.paymentinputcard_alert_swipererror_message);
                positiveText = getString(R.string.common_button_continue);
                dialogTag = "swiper_error";
                break;
            case 114:
                title = getString(R.string.paymentinputcash_alert_notenoughcash_title);
                message = getString(R.string.paymentinputcash_alert_message);
                positiveText = getString(R.string.common_button_ok);
                dialogTag = "not_enough_cash";
                break;
            default:
                return;
        }
        AlertDialogRequest dialogFragment = new AlertDialogRequest(title, message, dialogTag);
        dialogFragment.positiveText = positiveText;
        dialogFragment.negativeText = negativeText;
        // An outside touch cannot close these alerts, and alerts without a negative text show only
        // the positive button.
        dialogFragment.cancelableTouch = false;
        dialogFragment.show(getSupportFragmentManager());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked: any result whose first permission is fine location is
        // handled. An empty result, such as a cancelled request, does nothing.
        if (permissions.length > 0 && permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {
            // Any value other than 0, the granted value, counts as denied and shows the permission
            // dialog. A grant builds the sale that onCreate deferred.
            if (grantResults[0] != 0) {
                onLocationPermissionDenied();
            } else {
                initSaleFromTransaction(transactionInfo);
            }
        }
    }

    /**
     * The sale needs the location: the app's settings, or the request again (onTagLost, onTagFound).
     */
    public final void onLocationPermissionDenied() {
        showDialog(getString(R.string.permissionrequired_title), getString(R.string.permissionrequired_message_location),
                getString(R.string.permissionrequired_button_positive), getString(R.string.permissionrequired_button_negative),
                false, "DIALOG_PERMISSION_REQUIRED_LOCATION");
    }

    public final boolean checkLocationPermission() {
        // A state of 0 means granted. Anything else starts a request with code 412 and returns
        // false, so the caller waits for onRequestPermissionsResult.
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        boolean granted = true;
        if (permissionState != 0) {
            String[] permissions = new String[1];
            granted = false;
            permissions[0] = "android.permission.ACCESS_FINE_LOCATION";
            ActivityCompat.requestPermissions(this, permissions, 412);
        }
        return granted;
    }

}
