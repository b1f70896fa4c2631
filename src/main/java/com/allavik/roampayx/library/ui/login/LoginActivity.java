/*
 * Runs the login screen and the first-time setup steps that follow a successful login. On a fresh
 * start it also moves data from an older single database into a per-user database on a background
 * thread. After LoginFragment reports success, the terms, email, password and security-question
 * steps run as a chain. Each result callback either shows the next BaseFragment through
 * showFragment, or calls the next callback itself with a not-needed result, and the last step
 * starts MainActivity and finishes this activity. A failing result calls cancelFirstTimeSetup,
 * which clears the session and pops back to the login form. Dialog outcomes arrive through
 * ShownEventBus listeners that onResume puts and onStop removes, and connectivity changes arrive
 * through ConnectivityReceiver.
 */
package com.allavik.roampayx.library.ui.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;
import com.allavik.roampayx.library.ui.newsale.MainActivity;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;


import app.payment.RouterCallback;
import app.payment2.UserGateway;
import payment.callback.DialogCallback;
import payment.device.ReaderOption;

import app.roam.model.TransactionRequest;
import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.roam.types.ReceiptOption;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;

import app.state.FlagState;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.BoolFlag;
import app.settings.flags.variant.BooleanPair;
import app.settings.flags.variant.ContextFlags;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.DimensionFlags;
import app.settings.flags.variant.EmptyFlags;
import app.settings.flags.variant.LeveledFlags;
import app.settings.flags.variant.FlagVariant;
import app.settings.flags.variant.ModeFlags;
import app.settings.flags.variant.OptionalFlag;
import app.settings.flags.variant.QuadFlags;
import app.settings.flags.variant.SwitchFlag;
import app.settings.flags.variant.TaggedFlags;
import app.settings.flags.variant.TimedFlags;
import app.settings.flags.variant.ToggleFlag;
import app.settings.flags.variant.ValueFlag;
import app.settings.flags.ActiveFlag;
import app.settings.flags.BoolOption;
import app.settings.flags.BooleanQuad;
import app.settings.flags.CodeOptionState;
import app.settings.flags.ComponentState;
import app.settings.flags.CurrencyInfo;
import app.settings.flags.EmptyState;
import app.settings.flags.HiddenFlag;
import app.settings.flags.IntOption;
import app.settings.flags.ItemList;
import app.settings.flags.LockedFlag;
import app.settings.flags.NullState;
import app.settings.flags.OrderCalculator;
import app.settings.flags.PairFlags;
import app.settings.flags.ReadOnlyFlag;
import app.settings.flags.ReverseFlags;
import app.settings.flags.SwitchFlags;
import app.settings.flags.TextPair;
import app.settings.flags.TimeZoneAdjustment;
import app.settings.flags.TimestampConfig;
import app.settings.flags.ValueState;
import app.settings.flags.OptionState;
import app.settings.flags.EmptyState2;
import app.settings.flags.VisibleFlag;

import app.money.imaging.Logger;
import e.g.a.a.pricing.PriceCalculator;
import app.storage.secure.DeviceCipher;
import app.storage.secure.GuardedDbHelper;
import app.storage.secure.RoamPayDatabase;
import app.storage.secure.ShopDatabase;
import app.terminal.config.TerminalConfig;
import app.terminal.config.TransactionProcessorConfig;

import app.main.PaymentApplication;
import app.device.ReaderTasks;
import app.device.ShownEventBus;
import app.device.AnalyticsTracker;
import app.data.payment.ChangeResult;
import app.data.payment.SortableItem;
import app.reader.ui.BaseFragment;
import app.reader.ui.ConnectivityReceiver;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.DialogDismisser;
import app.firsttimesetup.BaseProgressActivity;
import app.firsttimesetup.Credentials;
import app.firsttimesetup.EmailSetupFragment;
import app.firsttimesetup.LoginActivityCallback;
import app.firsttimesetup.LoginFragment;
import app.firsttimesetup.LoginOptions;
import app.firsttimesetup.PasswordResetDialog;
import app.firsttimesetup.PasswordSetupFragment;
import app.firsttimesetup.SecurityQuestionPickerDialog;
import app.firsttimesetup.SecurityQuestionsSetupFragment;
import app.firsttimesetup.SessionManager;
import app.firsttimesetup.TermsFragment;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hosts one fragment at a time in login_activity_fragment_container. It implements the listener
 * interfaces of the setup fragments and dialogs it shows, so the logic that moves from one step to
 * the next lives here rather than in those fragments.
 */
public final class LoginActivity extends BaseProgressActivity implements ConnectivityReceiver.ConnectivityListener,
    LoginFragment.LoginFragmentListener, PasswordResetDialog.PasswordResetHandler,
    TermsFragment.TermsListener, EmailSetupFragment.EmailSetupListener,
    PasswordSetupFragment.PasswordSetupListener, SecurityQuestionsSetupFragment.SecurityQuestionsListener,
    SecurityQuestionPickerDialog.QuestionPickerListener {

  public static final String logTag = LoginActivity.class.getSimpleName();

  /**
   * Bundle keys for the four values that onSaveInstanceState writes and that the restore branch of
   * onCreate reads back.
   */
  private static final String SAVEKEY_IN_DEMO_MODE = "SAVEKEY_IN_DEMO_MODE";
  private static final String SAVEKEY_DATABASE_NORMALIZED = "SAVEKEY_DATABASE_NORMALIZED";
  private static final String SAVEKEY_SESSION_TIMEOUT_OVERRIDE = "SAVEKEY_SESSION_TIMEOUT_OVERRIDE";
  private static final String SAVEKEY_SESSION_LOGIN_SUCCESSFUL = "SAVEKEY_SESSION_LOGIN_SUCCESSFUL";
  /**
   * Tag of the root LoginFragment, which is the class's simple name. The restore branch of
   * onCreate uses it to find the same fragment again after recreation.
   */
  private static final String FIRSTTIME_SETUP_FRAGMENT_TAG = LoginFragment.class.getSimpleName();
  /**
   * Tag that onForgotPasswordRequested shows the reset dialog under, and that onCreate uses to
   * find the dialog after recreation.
   */
  private static final String PASSWORD_RESET_DIALOG_TAG = "password_reset";

  /**
   * Tags that identify alert dialogs to ShownEventBus. onResume maps four of them to
   * dialogResultListener; the demo-mode reset tag has no listener in this class.
   */
  private static final String DIALOG_FORCE_APP_UPDATE = "DIALOG_FORCE_APP_UPDATE";
  private static final String DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS = "DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS";
  private static final String DIALOG_INVALID_SESSION = "DIALOG_INVALID_SESSION";
  private static final String DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP =
      "DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP";
  private static final String DIALOG_DEMOMODE_CANNOTRESETPASSWORD = "DIALOG_DEMOMODE_CANNOTRESETPASSWORD";
  /**
   * DONT_ANIMATE is read from the launching intent in every onCreate. FIRMWAREUPDATESTATUS is only
   * written, as an extra on the MainActivity intent.
   */
  private static final String INTENTEXTRA_DONT_ANIMATE = "INTENTEXTRA_DONT_ANIMATE";
  private static final String INTENTEXTRA_FIRMWAREUPDATESTATUS = "INTENTEXTRA_FIRMWAREUPDATESTATUS";

  /**
   * Root login form. It is set in onCreate and cleared in onDestroy. resetPassword reads the typed
   * username from it and, for non-demo names, sends nothing when it is null.
   */
  public LoginFragment loginFragment;
  public PasswordResetDialog passwordResetDialog;
  /**
   * Cached by onAttachFragment. onQuestionPicked and getQuestions dereference it without a null
   * check, so both require the security-question screen to have been attached first.
   */
  public SecurityQuestionsSetupFragment selectionFragment;

  /**
   * Outcome of the last login. Its enabledFeatures decide which setup screens run, and each
   * feature check treats a null value as no feature enabled, so that step is skipped.
   */
  public LoginOptions loginState;
  /**
   * Written in onPause and read in onStop to decide whether the dialog listeners are removed.
   */
  public boolean hadWindowFocusOnPause;
  /**
   * True from onLoginSucceeded until cancelFirstTimeSetup or the connection-lost dialog clears it.
   * Connectivity alerts are raised and dismissed only while it is true.
   */
  public boolean loginSuccessful;
  public boolean inDemoMode;
  public boolean databaseNormalized;
  /**
   * Added to the MainActivity intent only when non-null.
   */
  public ReceiptOption firmwareUpdateStatus;
  /**
   * Inverted by shouldAnimateLogo. It is re-read from the intent on every creation and never saved
   * in the bundle.
   */
  public boolean dontAnimate;
  /**
   * A positive value replaces the merchant session timeout when setup finishes; 0 leaves the
   * merchant value as it is.
   */
  public int sessionTimeoutOverride;

  /**
   * Spinner shown while the terms acceptance request is pending; termsCallback hides it again.
   */
  public View progressView;


  /**
   * A fresh start (no saved state) adds the login form and starts the one-time migration thread.
   * On recreation the saved flags are restored and the fields are pointed at fragments the
   * FragmentManager already restored, so a second LoginFragment is not added.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Logger.log(logTag, "onCreate", Logger.LogLevel.DEBUG);
    setContentView(R.layout.login_activity);

    progressView = findViewById(R.id.progress_view);
    Intent myIntent = getIntent();
    dontAnimate = myIntent.getBooleanExtra(INTENTEXTRA_DONT_ANIMATE, false);

    if (savedInstanceState == null) {
      if (loginFragment == null) {
        loginFragment = new LoginFragment();
      }

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // Using replace with this tag is what lets the restore branch find the same fragment by
      // FIRSTTIME_SETUP_FRAGMENT_TAG.
      transaction.replace(R.id.login_activity_fragment_container, loginFragment, FIRSTTIME_SETUP_FRAGMENT_TAG);
      transaction.commit();

      // The migration opens, reads and writes SQLite databases off the main thread. Nothing in
      // this class waits for it, so the login form is usable while it runs.
      new Thread() {
        @Override
        public void run() {
          final Context context = LoginActivity.this;

          // Without the old database there is nothing to move, so the thread returns before any
          // database helper is created.
          if ( ! RoamPayDatabase.isDatabasePresent(context)) {
            return;
          }

          RoamPayDatabase oldDb = new RoamPayDatabase(context);

          // pull the non-quick products out of the old, single database
          final ArrayList<TransactionRequest> quickItems;
          final SQLiteDatabase readableDatabase = oldDb.getReadableDatabase();
          if (readableDatabase != null) {
            // The selection keeps the rows whose isQuick is not 1. quickItems stays null when no
            // database is returned, when the cursor is null or when no row matches, and the insert
            // loop further down then does nothing.
            Cursor cur = readableDatabase.query(
                "Products", null, "isQuick != 1", null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
              quickItems = new ArrayList<>();
              do {
                // Each column is looked up by name. getColumnIndex gives -1 for a missing column,
                // and the field then falls back to an empty string, false or BigDecimal.ZERO.
                // Flags count as true only for values above 0, so 1 gives true and 0 gives false.
                int titCol = -1;
                String title = ( ( titCol = cur.getColumnIndex("title") ) > -1 ) ? cur.getString(titCol) : "";
                int sbtCol = -1;
                String subTitle = ( ( sbtCol = cur.getColumnIndex("subTitle") ) > -1 ) ? cur.getString(sbtCol) : "";
                int txbCol = -1;
                boolean taxable = ( ( txbCol = cur.getColumnIndex("isTaxable") ) > -1 ) && cur.getInt(txbCol) > 0;
                int prcCol = -1;
                // price and taxRate are parsed from the cell text, so those cells must hold
                // decimal text such as 4.50. new BigDecimal throws NumberFormatException on any
                // other text, and that ends the thread.
                BigDecimal price = ( ( prcCol = cur.getColumnIndex("price") ) > -1 ) ?
                    new BigDecimal(cur.getString(prcCol)) : BigDecimal.ZERO;
                int txrCol = -1;
                BigDecimal taxRate = ( ( txrCol = cur.getColumnIndex("taxRate") ) > -1 ) ?
                    new BigDecimal(cur.getString(txrCol)) : BigDecimal.ZERO;
                int ptxCol = -1;
                boolean priceIncludesTax = ( ( ptxCol = cur.getColumnIndex("priceIncludesTax") ) > -1 ) && cur.getInt(ptxCol) > 0;
                int inCol = -1;
                String itemNumber = ( ( inCol = cur.getColumnIndex("itemNumber") ) > -1 ) ? cur.getString(inCol) : "";
                int nfCol = -1;
                boolean newFlag = ( ( nfCol = cur.getColumnIndex("newFlag") ) > -1 ) && cur.getInt(nfCol) > 0;
                int iqCol = -1;
                boolean isQuickItem = ( ( iqCol = cur.getColumnIndex("isQuick") ) > -1 ) && cur.getInt(iqCol) > 0;
                int dsCol = -1;
                String desc = ( ( dsCol = cur.getColumnIndex("description") ) > -1 ) ? cur.getString(dsCol) : "";
                int ftCol = -1;
                String features = ( ( ftCol = cur.getColumnIndex("features") ) > - 1 ) ? cur.getString(ftCol) : "";
                int imCol = -1;
                String imgPath = ( ( imCol = cur.getColumnIndex("imagePath") ) > -1 ) ? cur.getString(imCol) : "";

                // The constructor's argument order differs from the read order: priceIncludesTax
                // is passed last, after imgPath.
                TransactionRequest pr = new TransactionRequest(title, subTitle, price, taxable, taxRate, itemNumber, newFlag, isQuickItem, desc, features, imgPath, priceIncludesTax);
                quickItems.add(pr);
              } while (cur.moveToNext());
            } else {
              quickItems = null;
            }
            // The cursor is closed whether or not rows were read.
            if (cur != null) {
              cur.close();
            }
          } else {
            quickItems = null;
          }

          // pull the old username from wherever necessary
          String oldUser = null;

          // The username is looked for first in securestorage.db, reading at most one row (limit
          // 1) of the config table's user column.
          final File secureDb = context.getDatabasePath("securestorage.db");
          if (secureDb.exists() && secureDb.canRead()) {
            GuardedDbHelper guardedDbHelper = new GuardedDbHelper(context, "securestorage.db", null, 1);
            SQLiteDatabase secDb = null;
            Cursor cur = null;
            try {
              if ((secDb = guardedDbHelper.getReadableDatabase()) != null) {
                cur = secDb.query("config", new String[] {"user"}, null, null, null, null, null, "1");
                if (cur.moveToFirst()) {
                  oldUser = cur.getString(cur.getColumnIndex("user"));
                }
              }
            } catch (SQLiteException ex) {
              // A SQLite failure is only logged. oldUser stays null, so the preferences fallback
              // below is tried next.
              Logger.logException("MigrationHandler", ex);
            } finally {
              // The finally block closes the cursor and the database even when the query threw,
              // checking each for null and open state first.
              if (cur != null && ! cur.isClosed()) {
                cur.close();
              }
              if (secDb != null && secDb.isOpen()) {
                secDb.close();
              }
            }
          }

          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

          // Fallback for when the secure database gave no user: a stored username preference is
          // passed through DeviceCipher.sha1Base64 and the result becomes oldUser. A value read
          // from the secure database is used as read.
          if (oldUser == null && prefs.contains("username")) {
            String username = prefs.getString("username", null);
            if (username != null) {
              oldUser = DeviceCipher.sha1Base64(prefs.getString("username", null));
            }
          }

          // Everything below runs only when a user was found. Otherwise the old database is only
          // closed and its product rows stay for a later run.
          if (oldUser != null) {
            // The file name comes from ShopDatabase.databaseFileName(oldUser), so each user gets a
            // separate store.
            ShopDatabase newDb = new ShopDatabase(context, ShopDatabase.databaseFileName(oldUser));

            // put the products, if any, in the new database
            if (quickItems != null) {
              for (TransactionRequest pr : quickItems) {
                // Null entries are skipped; the loop itself never adds one.
                if (pr == null) continue;
                newDb.insertProduct(ShopDatabase.productValues(pr));
              }
            }

            // delete all of the old items
            final SQLiteDatabase oldSqlDbWriter = oldDb.getWritableDatabase();
            if (oldSqlDbWriter != null) {
              oldSqlDbWriter.delete("Products", null, null);
            }
            oldDb.close();

            // Builds a default value for every TerminalConfig.ConfigKey. The size check after the
            // last put requires that no key is left out.
            final EnumMap<TerminalConfig.ConfigKey, Object> blankConfig = new EnumMap<>(TerminalConfig.ConfigKey.class);
            // Shared by the AVS and CVV entries below through setFlags.
            Integer verificationFlags = 1;

            blankConfig.put(TerminalConfig.ConfigKey.APPLICATION_PIN, new ContextFlags(true, true, true, true));

            ReverseFlags invoiceNumberCfg = new ReverseFlags(false, false);
            blankConfig.put(TerminalConfig.ConfigKey.CAPTURE_INVOICE_NUMBER, invoiceNumberCfg);

            SwitchFlags purchaseNotesCfg = new SwitchFlags(false, false);
            blankConfig.put(TerminalConfig.ConfigKey.CAPTURE_PURCHASE_NOTES, purchaseNotesCfg);

            PairFlags customReferenceCfg = new PairFlags(false, false);
            blankConfig.put(TerminalConfig.ConfigKey.CAPTURE_CUSTOM_REFERENCE, customReferenceCfg);

            ActiveFlag readerState = new ActiveFlag(true);
            blankConfig.put(TerminalConfig.ConfigKey.CARD_READER, readerState);

            NullState closeBatch = new NullState(false);
            blankConfig.put(TerminalConfig.ConfigKey.CLOSE_BATCH, closeBatch);

            ToggleFlag collectGeoLocation = new ToggleFlag(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.COLLECT_GEO_LOCATION, collectGeoLocation);

            CurrencyInfo currencyConfig = new CurrencyInfo("USD", "$", 840);
            blankConfig.put(TerminalConfig.ConfigKey.CURRENCY, currencyConfig);

            VisibleFlag hideCustomerInfo = new VisibleFlag(false);
            blankConfig.put(TerminalConfig.ConfigKey.CUSTOMER_INFO, hideCustomerInfo);

            CodeOptionState defaultLocaleConfig = new CodeOptionState("en-US");
            blankConfig.put(TerminalConfig.ConfigKey.DEFAULT_LOCALE, defaultLocaleConfig);

            ModeFlags defaultPrinterConfig = new ModeFlags();
            blankConfig.put(TerminalConfig.ConfigKey.DEFAULT_PRINTER, defaultPrinterConfig);

            TaggedFlags discountCfg = new TaggedFlags(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.DISCOUNT, discountCfg);

            ValueFlag emailReceiptCfg = new ValueFlag(true, true, false, true);
            blankConfig.put(TerminalConfig.ConfigKey.EDIT_EMAIL_RECEIPT, emailReceiptCfg);

            OptionalFlag emvBtCfg = new OptionalFlag(true, true, false, true);
            blankConfig.put(TerminalConfig.ConfigKey.EMV_BATTERY_TIPS_CONFIG, emvBtCfg);

            EmptyState newFaqCfg = new EmptyState();
            blankConfig.put(TerminalConfig.ConfigKey.FAQ, newFaqCfg);

            EmptyFlags installmentsCfg = new EmptyFlags(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.INSTALLMENTS, installmentsCfg);

            HiddenFlag inventoryCfg = new HiddenFlag(true);
            blankConfig.put(TerminalConfig.ConfigKey.INVENTORY, inventoryCfg);

            LockedFlag entryEnbld = new LockedFlag(false);
            blankConfig.put(TerminalConfig.ConfigKey.MANUAL_CARD_ENTRY, entryEnbld);

            ValueState merchantCfg = new ValueState(null);
            blankConfig.put(TerminalConfig.ConfigKey.MERCHANT_INFO, merchantCfg);

            BooleanPair allowOfflineCfg = new BooleanPair();
            blankConfig.put(TerminalConfig.ConfigKey.ALLOW_OFFLINE_TRANSACTIONS, allowOfflineCfg);

            // Both time-zone-based entries take the device's default zone at the moment the
            // migration runs.
            TimeZone defTz = TimeZone.getDefault();
            TimeZoneAdjustment tzAdjust = new TimeZoneAdjustment(defTz);
            blankConfig.put(TerminalConfig.ConfigKey.PROCESSOR_TIMESTAMP_ADJUSTMENT, tzAdjust);

            BooleanQuad refundBtnCfg = new BooleanQuad(true, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.REFUND_BUTTON, refundBtnCfg);

            IntOption timeoutCfg = new IntOption(60);
            blankConfig.put(TerminalConfig.ConfigKey.SESSION_TIMEOUT, timeoutCfg);

            SwitchFlag sigCapCfg = new SwitchFlag(true, true, false, true);
            blankConfig.put(TerminalConfig.ConfigKey.SIGNATURE_CAPTURE, sigCapCfg);

            TimedFlags smallTicketEnbld = new TimedFlags(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.SMALL_TICKET, smallTicketEnbld);

            CountedFlags smallTicketCtlEnbld = new CountedFlags(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.SMALL_TICKET_CONTACTLESS, smallTicketCtlEnbld);

            BoolFlag accepted = new BoolFlag();
            blankConfig.put(TerminalConfig.ConfigKey.TERMS_AND_CONDITIONS, accepted);

            DimensionFlags tipsEnbld = new DimensionFlags(false, false, false, false);
            blankConfig.put(TerminalConfig.ConfigKey.TIPS, tipsEnbld);

            TimestampConfig timeOption = new TimestampConfig(
                TimestampConfig.TimestampOption.DEVICE,
                TimestampConfig.TimezoneOption.LOCAL,
                TimeZone.getDefault()
            );
            blankConfig.put(TerminalConfig.ConfigKey.TRANSACTION_HISTORY_TIME_DISPLAY, timeOption);

            TransactionProcessorConfig trnProc = new TransactionProcessorConfig("", "", "");
            blankConfig.put(TerminalConfig.ConfigKey.TRANSACTION_PROCESSOR, trnProc);

            EmptyState2 verifyCfg = new EmptyState2(false);
            blankConfig.put(TerminalConfig.ConfigKey.VERIFY_READER, verifyCfg);

            BoolOption voidCfg = new BoolOption(true);
            blankConfig.put(TerminalConfig.ConfigKey.VOID_BUTTON, voidCfg);

            TextPair newCbCfg = new TextPair("", "");
            blankConfig.put(TerminalConfig.ConfigKey.DEEPLINK_CALLBACK_URL, newCbCfg);

            ComponentState cbCfg = new ComponentState(CallbackType.Unknown,
                                                      DataField.Unknown);
            blankConfig.put(TerminalConfig.ConfigKey.DEEPLINK_BEHAVIOR, cbCfg);

            ReadOnlyFlag quickflow = new ReadOnlyFlag(false);
            blankConfig.put(TerminalConfig.ConfigKey.QUICKFLOW, quickflow);

            // Declared as OptionState so that setFlags can be called. The CVV entry further down
            // follows the same pattern.
            OptionState avs_cfg = new QuadFlags(true, true, false, true);
            avs_cfg.setFlags(verificationFlags);
            blankConfig.put(TerminalConfig.ConfigKey.AVS_VERIFICATION, avs_cfg);

            // The list order, DISCOUNT then TAX, is handed to OrderCalculator as given.
            ArrayList<PriceCalculator.CalculatorType> order = new ArrayList<>();
            order.add(PriceCalculator.CalculatorType.DISCOUNT);
            order.add(PriceCalculator.CalculatorType.TAX);

            OrderCalculator calc_cfg = new OrderCalculator(order);
            blankConfig.put(TerminalConfig.ConfigKey.CALCULATION_LOGIC, calc_cfg);

            OptionState cvv_cfg = new FlagVariant(true, true, false, true);
            cvv_cfg.setFlags(verificationFlags);
            blankConfig.put(TerminalConfig.ConfigKey.CVV_VERIFICATION, cvv_cfg);

            AmountFlags taxCfg = new AmountFlags(false, false, false, false);
            // Zero at scale 2 with HALF_UP rounding gives 0.00.
            taxCfg.setAmount(new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP));
            blankConfig.put(TerminalConfig.ConfigKey.TAX, taxCfg);

            ArrayList<TenderType2> tt = new ArrayList<>();
            tt.add(TenderType2.Credit);
            tt.add(TenderType2.KeyedOnPinPad);
            // The default tender types are Credit and KeyedOnPinPad, wrapped in an ItemList.
            blankConfig.put(TerminalConfig.ConfigKey.TENDER_TYPES, new ItemList(tt));

            // An EnumMap holds at most one entry per key, so its size is the number of distinct
            // keys put. Example: with 40 enum constants and 38 put, the message reads Missing 2
            // configs. A new ConfigKey constant without a default here makes this thread throw.
            if (blankConfig.size() < TerminalConfig.ConfigKey.values().length) {
              throw new IllegalStateException(
                  "Must include a default config when using stubbed constructor. " +
                      "Missing " + (TerminalConfig.ConfigKey.values().length - blankConfig.size()) + " configs"
              );
            }

            // Legacy preferences overwrite the matching defaults. Each block replaces one EnumMap
            // entry and queues removal of its old keys on one editor, and a single apply at the
            // end writes all the removals together.
            if (prefs.getAll() != null && prefs.getAll().size() > 0) {
              // migrate data settings into config settings
              SharedPreferences.Editor prefsEditor = prefs.edit();

              // update smallticket config
              if (prefs.contains("small_ticket_enabled")) {
                // Only the enabled state comes from the preference. The entry is a new TimedFlags
                // whose constructor arguments differ from the default built above.
                LeveledFlags cfg = new TimedFlags(true, true, false, true);
                cfg.setEnabled(prefs.getBoolean("small_ticket_enabled", false));
                blankConfig.put(TerminalConfig.ConfigKey.SMALL_TICKET, cfg);

                prefsEditor.remove("small_ticket_enabled");
              }

              // update tips config
              if (prefs.contains("tipping")) {
                DimensionFlags cfg = new DimensionFlags(true, true, false, true);
                // Because the block runs only after contains succeeds, the stored value is always
                // used and the true default passed to getBoolean is never applied.
                cfg.setEnabled(prefs.getBoolean("tipping", true));
                blankConfig.put(TerminalConfig.ConfigKey.TIPS, cfg);

                prefsEditor.remove("tipping");
              }

              // update discount config
              if (prefs.contains("discount_fixed") ||
                  prefs.contains("discount_by") ||
                  prefs.contains("discount") ||
                  prefs.contains("discount_description")) {

                // Any one of the four discount keys triggers this block, and absent keys take the
                // defaults given here. Example: with only discount set to true the result is
                // visible false, tag 0, empty label and enabled true.
                TaggedFlags cfg = new TaggedFlags(true, true, false, true);
                cfg.setVisible(prefs.getBoolean("discount_fixed", false));
                cfg.setTag(prefs.getString("discount_by", "0"));
                cfg.setLabel(prefs.getString("discount_description", ""));
                cfg.setEnabled(prefs.getBoolean("discount", false));

                blankConfig.put(TerminalConfig.ConfigKey.DISCOUNT, cfg);

                prefsEditor.remove("discount_fixed");
                prefsEditor.remove("discount_by");
                prefsEditor.remove("discount");
                prefsEditor.remove("discount_description");
              }

              // update EmailReceipt config
              if (prefs.contains("additional_details_on_receipt")) {
                ValueFlag emailFlags = new ValueFlag(true, true, false, true);
                boolean additionalDetailsOnReceipt = prefs.getBoolean("additional_details_on_receipt", true);
                // The receipt preference is copied into value only when the new flags report both
                // enabled and editable.
                if (emailFlags.enabled && emailFlags.editable) {
                  emailFlags.value = additionalDetailsOnReceipt;
                }
                blankConfig.put(TerminalConfig.ConfigKey.EDIT_EMAIL_RECEIPT, emailFlags);

                prefsEditor.remove("additional_details_on_receipt");
              }

              // remove stay_online, stay_offline settings
              if (prefs.contains("stay_online") || prefs.contains("stay_offline")) {
                // These two keys are dropped, and no config entry replaces them.
                prefsEditor.remove("stay_online");
                prefsEditor.remove("stay_offline");
              }

              // update CVV config
              if (prefs.contains("cvv_enabled")) {
                // setFlags(1) matches the verificationFlags value used for the default CVV entry;
                // selected comes from cvv_enabled.
                OptionState cfg = new FlagVariant(true, true, true, true);
                cfg.setFlags(1);
                cfg.setSelected(prefs.getBoolean("cvv_enabled", true));
                blankConfig.put(TerminalConfig.ConfigKey.CVV_VERIFICATION, cfg);

                prefsEditor.remove("cvv_enabled");
              }

              // update CollectGeoLocation config
              if (prefs.contains("collect_geolocation")) {
                ToggleFlag cfg = new ToggleFlag(true, true, false, true);
                cfg.setEnabled(prefs.getBoolean("collect_geolocation", false));
                blankConfig.put(TerminalConfig.ConfigKey.COLLECT_GEO_LOCATION, cfg);

                prefsEditor.remove("collect_geolocation");
              }

              // update AVSZipCode config
              if (prefs.contains("avs_zip_code_enabled")) {
                // Built the same way as the CVV entry, with selected taken from
                // avs_zip_code_enabled.
                OptionState cfg = new QuadFlags(true, true, true, true);
                cfg.setFlags(1);
                cfg.setSelected(prefs.getBoolean("avs_zip_code_enabled", true));
                blankConfig.put(TerminalConfig.ConfigKey.AVS_VERIFICATION, cfg);

                prefsEditor.remove("avs_zip_code_enabled");
              }

              // update SalesTax config
              if (prefs.contains("sales_taxamount") || prefs.contains("use_sales_tax")) {
                // The flagged state comes from use_sales_tax and the entry is marked not
                // inclusive. The amount string is parsed even when cfg.enabled is false but stored
                // only when it is true, so sales_taxamount must hold decimal text such as 8.25 in
                // either case.
                AmountFlags cfg = new AmountFlags(true, true, false, true);
                cfg.setFlagged(prefs.getBoolean("use_sales_tax", false));
                cfg.inclusive = false;

                String taxAmountString = prefs.getString("sales_taxamount", "0");
                BigDecimal taxAmount = new BigDecimal(taxAmountString);
                if (cfg.enabled) {
                  cfg.amount = taxAmount;
                }
                blankConfig.put(TerminalConfig.ConfigKey.TAX, cfg);

                prefsEditor.remove("sales_taxamount");
                prefsEditor.remove("use_sales_tax");
              }

              // remove application PIN settings
              if (prefs.contains("pin_timestamp") ||
                  prefs.contains("application_pin") ||
                  prefs.contains("application_pin_enabled")) {

                // The PIN keys are only removed; the default ContextFlags entry for
                // APPLICATION_PIN stays.
                prefsEditor.remove("pin_timestamp");
                prefsEditor.remove("application_pin");
                prefsEditor.remove("application_pin_enabled");
              }
              // update SignatureCapture config
              if (prefs.contains("signature_capture_enabled")) {
                SwitchFlag cfg = new SwitchFlag(true, true, false, true);
                cfg.setEnabled(prefs.getBoolean("signature_capture_enabled", true));
                blankConfig.put(TerminalConfig.ConfigKey.SIGNATURE_CAPTURE, cfg);

                prefsEditor.remove("signature_capture_enabled");
              }

              // remove installments setting
              if (prefs.contains("installments_enabled")) {
                // Only removed; the default EmptyFlags entry for INSTALLMENTS stays.
                prefsEditor.remove("installments_enabled");
              }

              // update TermsAndConditions config
              if (prefs.contains("terms_accepted")) {
                // The stored acceptance is not carried over: the entry becomes a fresh BoolFlag
                // and the preference key is removed.
                BoolFlag cfg = new BoolFlag();
                blankConfig.put(TerminalConfig.ConfigKey.TERMS_AND_CONDITIONS, cfg);

                prefsEditor.remove("terms_accepted");
              }

              // apply writes the removals asynchronously. The configuration itself is written to
              // the new database below, separately from this.
              prefsEditor.apply();
            }

            // Only values that are FlagState instances go on to be stored; other value types in
            // blankConfig are skipped.
            ArrayList<Map.Entry<TerminalConfig.ConfigKey, Object>> similes = new ArrayList<>();
            for (Map.Entry<TerminalConfig.ConfigKey, Object> c : blankConfig.entrySet()) {
              if (c.getValue() instanceof FlagState) {
                similes.add(c);
              }
            }

            @SuppressWarnings({"rawtypes", "unchecked"})
            HashMap confMaps = new HashMap<>();
            for (Map.Entry<TerminalConfig.ConfigKey, Object> cfg : similes) {
              FlagState state = (FlagState) cfg.getValue();
              // Of those, only editable states are written, keyed by the enum ordinal. Reordering
              // or inserting ConfigKey constants therefore changes which key a stored entry
              // belongs to.
              if (state.editable) {
                confMaps.put(cfg.getKey().ordinal(), state.extraStateMap());
              }
            }

            // The new database is written once with the whole map and then closed.
            newDb.writeConfigurationValues(confMaps);
            newDb.close();
          } else {
            oldDb.close();
          }
        }
      }.start();
    } else {
      // recover terminal state
      inDemoMode = savedInstanceState.getBoolean(SAVEKEY_IN_DEMO_MODE);
      databaseNormalized = savedInstanceState.getBoolean(SAVEKEY_DATABASE_NORMALIZED);
      sessionTimeoutOverride = savedInstanceState.getInt(SAVEKEY_SESSION_TIMEOUT_OVERRIDE);
      loginSuccessful = savedInstanceState.getBoolean(SAVEKEY_SESSION_LOGIN_SUCCESSFUL);

      // The FragmentManager recreates fragments itself, so both references are looked up by tag
      // rather than rebuilt. Either can be null if it was not showing.
      loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(FIRSTTIME_SETUP_FRAGMENT_TAG);
      passwordResetDialog = (PasswordResetDialog) getSupportFragmentManager().findFragmentByTag(PASSWORD_RESET_DIALOG_TAG);
    }
  }

  /**
   * Drops the login form reference; resetPassword checks it for null.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    Logger.log(logTag, "onDestroy", Logger.LogLevel.DEBUG);
    loginFragment = null;
  }

  /**
   * The up button calls the superclass back handling directly, not this class's onBackPressed, so
   * cancelFirstTimeSetup runs only once here.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      super.onBackPressed();

      cancelFirstTimeSetup();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Focus is read before super.onPause, and onStop later uses it. The connectivity listener is
   * removed here and re-added in onResume, so connection alerts are only raised while the activity
   * is resumed.
   */
  @Override
  public void onPause() {
    Logger.log(logTag, "onPause", Logger.LogLevel.DEBUG);

    hadWindowFocusOnPause = hasWindowFocus();
    Logger.log(logTag, "hasWindowFocusDuringOnPause::" + hadWindowFocusOnPause, Logger.LogLevel.DEBUG);

    super.onPause();

    ConnectivityReceiver.removeListener(this);
  }

  /**
   * Receives the results of the four dialog tags that onResume registers; ShownEventBus calls it
   * with the tag of the dialog that produced the result.
   */
  public final ShownEventBus.StatusListener dialogResultListener = new ShownEventBus.StatusListener() {
    @Override
    public void onTagLost(final String tag) {
      if (DIALOG_FORCE_APP_UPDATE.equals(tag)) {
        // Opens the store listing through the market scheme. When no activity handles that scheme,
        // it retries with the web listing address. An ActivityNotFoundException from the second
        // start is not caught here.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
          startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
          goToMarket = new Intent(Intent.ACTION_VIEW)
              .setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
          startActivity(goToMarket);
        }
      } else if (DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS.equals(tag) || DIALOG_INVALID_SESSION.equals(tag)) {
        // A terms failure and an invalid session both cancel setup back to the login form.
        cancelWorkflowFromDialog(LoginActivity.this);
      } else if (DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP.equals(tag)) {
        // The loss is logged, loginSuccessful is cleared so later connectivity changes raise no
        // alert, and logout(false) is called.
        AnalyticsTracker.INSTANCE.logNetworkLost(false, false);

        // throw them back to the login screen
        loginSuccessful = false;
        logout(false);
      }
    }

    @Override
    public void onTagFound(final String tag) {
      // Only the connection-lost dialog handles this event, by opening the system settings screen;
      // other tags fall through the switch.
      switch (tag) {
        case DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP: {
          // open the system settings
          final Intent goToSettings = new Intent(Settings.ACTION_SETTINGS);
          startActivity(goToSettings);
          break;
        }
      }
    }

    // Errors are ignored for every tag.
    @Override
    public void onTagError(final String tag) {

    }
  };

  public static void cancelWorkflowFromDialog(final LoginActivity activity) {
    activity.cancelFirstTimeSetup();
  }

  /**
   * Stores the login outcome and starts the setup chain at the terms step. When the capability
   * resource is false the result is NOT_NEEDED. When it is true but SHOW_TERMS_AND_CONDITIONS is
   * absent the result is ALREADY_ACCEPTED. Otherwise TermsFragment is shown with LaunchType LOGIN
   * and reports back through onTermsResult.
   */
  @Override
  public void onLoginSucceeded(final LoginOptions loginState, final boolean inDemoMode, final boolean databaseNormalized) {
    loginSuccessful = true;
    this.loginState = loginState;
    this.inDemoMode = inDemoMode;
    this.databaseNormalized = databaseNormalized;

    // The config is fetched before the chain starts and handed to applyCalculationOrder once the
    // terms step has been dispatched.
    TerminalConfig cfg = getTransaction();

    if (getResources().getBoolean(R.bool.capability_show_terms_and_conditions)) {
      if (this.loginState != null &&
          this.loginState.enabledFeatures.contains(LoginOptions.Feature.SHOW_TERMS_AND_CONDITIONS)) {

        resetActionBar();
        TermsFragment termsFragment = new TermsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("LaunchType", TermsFragment.LaunchType.LOGIN);
        termsFragment.setArguments(arguments);
        showFragment(termsFragment);
      } else {
        onTermsResult(TermsFragment.TermsResult.ALREADY_ACCEPTED);
      }
    } else {
      onTermsResult(TermsFragment.TermsResult.NOT_NEEDED);
    }

    applyCalculationOrder(cfg);
    // Registers termsCallback under AcceptTermsAndConditions, the same request type that
    // onTermsResult's ordinal 0 branch later sends once TermsFragment reports back.
    getUserSession().registerEventHandler(ServerRequest.AcceptTermsAndConditions, termsCallback);
  }

  /**
   * Pops the top back-stack entry before pushing the new screen, so each setup screen replaces the
   * previous one instead of piling up and one pop returns to the login form. Both operations are
   * queued on the same FragmentManager and run in order.
   */
  public final void showFragment(final BaseFragment fragment) {
    // pop the current screen off the back stack, if any
    FragmentManager fm = getSupportFragmentManager();
    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
    }

    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.login_activity_fragment_container, fragment, null);
    ft.addToBackStack("frag_trans_tag_login");
    ft.commit();

    // The title is taken from the new fragment, and the up arrow is enabled so that
    // onOptionsItemSelected can cancel setup.
    String newTitle = fragment.getScreenTitle(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(newTitle);
    }
  }

  /**
   * Pops one entry, returning from the setup screens to the login form.
   */
  @Override
  public void onLogoutFinished(boolean didChangeUser) {
    // back from the setup screens to the login form
    getSupportFragmentManager().popBackStack();
  }

  /**
   * Handles the server reply to terms acceptance. Success is decided by CommonUtils.isDf39Zero on
   * the parsed pairs. The spinner shown by onTermsResult is hidden in both cases. On success the
   * flow goes on exactly as in the continue branch of onTermsResult; otherwise the terms failure
   * alert is shown.
   */
  public final DialogCallback<String, String> termsCallback = new DialogCallback<String, String>() {
    @Override
    public void onResponse(Map<String, String> parsedPairs) {
      if (app.common.util.CommonUtils.isDf39Zero(parsedPairs)) {
        progressView.setVisibility(View.GONE);

        if (loginState != null &&
            loginState.enabledFeatures.contains(LoginOptions.Feature.CHANGE_EMAIL)) {

          resetActionBar();
          BaseFragment gottenFragment = new EmailSetupFragment();
          showFragment(gottenFragment);
          return;
        }
        onSetupResult(EmailSetupFragment.EmailSetupResult.NOT_NEEDED);
      } else {
        progressView.setVisibility(View.GONE);
        showTermsFailureAlert(LoginActivity.this);
      }
    }
  };

  /**
   * Branches on the enum ordinal. 0 sends the acceptance to the server and waits for
   * termsCallback. 1 and 3 go on to the email step, which is shown only with CHANGE_EMAIL and is
   * otherwise skipped as NOT_NEEDED. Any other ordinal cancels setup, so reordering TermsResult
   * constants changes this mapping.
   */
  @Override
  public void onTermsResult(TermsFragment.TermsResult result) {
    int ordinal = result.ordinal();
    if (ordinal != 0) {
      if (ordinal != 1 && ordinal != 3) {
        cancelFirstTimeSetup();
      } else {
        if (loginState != null &&
            loginState.enabledFeatures.contains(LoginOptions.Feature.CHANGE_EMAIL)) {
          resetActionBar();
          BaseFragment gottenFragment = new EmailSetupFragment();
          showFragment(gottenFragment);
          return;
        }
        onSetupResult(EmailSetupFragment.EmailSetupResult.NOT_NEEDED);
      }
    } else {
      progressView.setVisibility(View.VISIBLE);
      // The request goes through the session gateway cast to UserGateway. RouterCallback is built
      // with the same session and request type that termsCallback was registered under in
      // onLoginSucceeded.
      app.payment.SessionManager session = getUserSession();
      Logger.log("j", "acceptTermsAndConditions", Logger.LogLevel.VERBOSE);
      ReaderOption transport = session.gateway;
      RouterCallback<String, String> acceptCallback =
          new RouterCallback<>(session, ServerRequest.AcceptTermsAndConditions);
      ((UserGateway) transport).acceptTermsAndConditions2(acceptCallback);
    }
  }

  /**
   * Ordinals 0 and 2 go on to the password step, which is shown only with CHANGE_PASSWORD and
   * otherwise skipped as NOT_NEEDED; any other ordinal cancels setup.
   */
  @Override
  public void onSetupResult(EmailSetupFragment.EmailSetupResult result) {
    int ordinal = result.ordinal();
    if (ordinal != 0 && ordinal != 2) {
      cancelFirstTimeSetup();
    } else {
      if (loginState != null &&
          loginState.enabledFeatures.contains(LoginOptions.Feature.CHANGE_PASSWORD)) {
        resetActionBar();
        BaseFragment gottenFragment = new PasswordSetupFragment();
        showFragment(gottenFragment);
        return;
      }
      onPasswordResult(PasswordSetupFragment.PasswordSetupResult.NOT_NEEDED);
    }
  }

  /**
   * Ordinals 0 and 2 go on; any other ordinal cancels. With SET_SECURITY_QUESTIONS enabled the
   * questions screen follows, except in demo mode; without it the step is skipped as NOT_NEEDED.
   */
  @Override
  public void onPasswordResult(PasswordSetupFragment.PasswordSetupResult result) {
    int ordinal = result.ordinal();
    if (ordinal != 0 && ordinal != 2) {
      cancelFirstTimeSetup();
    } else {
      if (loginState != null &&
          loginState.enabledFeatures.contains(LoginOptions.Feature.SET_SECURITY_QUESTIONS)) {

        resetActionBar();

        // Demo mode skips the questions screen and submits fixed question ids with placeholder
        // answers. LoginActivityCallback is registered for FirstLoginSetup before the call is
        // made.
        if (inDemoMode) {
          getUserSession().registerEventHandler(ServerRequest.FirstLoginSetup,
              new LoginActivityCallback(this));
          getUserSession().firstLoginSetup(null, "13", "fake answer 13", "14",
              "fake answer 14", null);
          return;
        }
        BaseFragment selectFragment =
            new SecurityQuestionsSetupFragment();
        showFragment(selectFragment);
        return;
      }
      onSecurityResult(ChangeResult.NOT_NEEDED);
    }
  }

  /**
   * Last step of the chain. Ordinals 0 and 2 finish setup and open the main screen; any other
   * ordinal cancels.
   */
  @Override
  public void onSecurityResult(ChangeResult result) {
    int ordinal = result.ordinal();
    if (ordinal != 0 && ordinal != 2) {
      cancelFirstTimeSetup();
    } else {
      // Deletes cart rows through RoamPayProvider with the selection and argument given, before
      // the offline login state is stored.
      getContentResolver().delete(RoamPayProvider.CONTENT_URI_CART,
          "queryBy_all", new String[]{Long.toString(1L)});
      storeOfflineLoginState();

      // A positive saved override is written into the merchant config's session timeout; 0, the
      // default, leaves it unchanged.
      if (sessionTimeoutOverride > 0) {
        getUserSession().getMerchantConfig().getSessionTimeout().value = sessionTimeoutOverride;
      }

      // The pending flag is set on the SessionManager singleton before MainActivity is started.
      SessionManager.getInstance().pending = true;
      Intent httpIntent = new Intent(this, MainActivity.class);
      // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, so this activity
      // does not remain under it.
      httpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      httpIntent.putExtra("INTENTEXTRA_INDEMOMODE", inDemoMode);
      httpIntent.putExtra("INTENTEXTRA_DATABASENORMALIZED", databaseNormalized);

      if (firmwareUpdateStatus != null) {
        httpIntent.putExtra(INTENTEXTRA_FIRMWAREUPDATESTATUS, firmwareUpdateStatus);
      }

      // After starting the main screen, the catalog count query is started and this activity
      // finishes.
      startActivity(httpIntent);
      ReaderTasks.queryCatalogItemCount();
      finish();
    }
  }

  /**
   * Caches the questions fragment whenever one attaches, including after recreation, for use by
   * the picker callbacks.
   */
  @Override
  public void onAttachFragment(final Fragment fragment) {
    super.onAttachFragment(fragment);

    if (fragment instanceof SecurityQuestionsSetupFragment) {
      selectionFragment = (SecurityQuestionsSetupFragment)fragment;
    }
  }

  /**
   * Maps a picker position back to a full-list index. Example: if the other slot holds question 3,
   * the picker omits it, so picker position 3 means full item 4 (3 >= 3, so it becomes 4), while
   * position 2 stays 2. An index of -1 means the other slot is empty and nothing shifts.
   */
  @Override
  public void onQuestionPicked(int finalQ) {
    SecurityQuestionsSetupFragment fragment = this.selectionFragment;
    int picking = fragment.awaitingIndex;
    TextView questionView;
    // the picker hides the other slot's question, so shift indexes past it
    if (picking == 1) {
      int otherIndex = fragment.index2;
      if (otherIndex != -1 && finalQ >= otherIndex) {
        finalQ++;
      }
      fragment.index1 = finalQ;
      questionView = fragment.question1Label;
      fragment.showQuestion(questionView, finalQ);
    } else if (picking == 2) {
      int otherIndex = fragment.index1;
      if (otherIndex != -1 && finalQ >= otherIndex) {
        finalQ++;
      }
      fragment.index2 = finalQ;
      questionView = fragment.question2Label;
      fragment.showQuestion(questionView, finalQ);
    }
    // awaitingIndex 1 is the first slot and 2 the second; resetting it to 0 makes getQuestions
    // return the full list.
    fragment.awaitingIndex = 0;
  }

  /**
   * Lists every question name from the fragment, then removes the one taken by the other slot
   * while a slot is awaiting a pick. Example: with awaitingIndex 1 and index2 3, entry 3 is
   * removed. awaitingIndex 0, or a -1 for the other slot, returns the full list.
   */
  @Override
  public List<Credentials> getQuestions() {
    SecurityQuestionsSetupFragment fragment = this.selectionFragment;
    ArrayList<Credentials> questions = new ArrayList<>(fragment.questionList.size());
    for (SortableItem question : fragment.questionList) {
      questions.add(new Credentials(question.name, false));
    }
    // leave out the question already chosen for the other slot
    int takenIndex;
    if (fragment.awaitingIndex == 1) {
      takenIndex = fragment.index2;
    } else if (fragment.awaitingIndex == 2) {
      takenIndex = fragment.index1;
    } else {
      return questions;
    }
    if (takenIndex == -1) {
      return questions;
    }
    questions.remove(takenIndex);
    return questions;
  }

  /**
   * The logo animates unless the launching intent asked otherwise.
   */
  @Override
  public boolean shouldAnimateLogo() {
    return !dontAnimate;
  }

  /**
   * Confirming an upload logs out with false.
   */
  @Override
  public void onUploadConfirmed() {
    logout(false);
  }

  /**
   * Runs the normal back handling first, then cancels the setup flow.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    cancelFirstTimeSetup();
  }

  @Override
  public void onForgotPasswordRequested() {
    // A new dialog is created on every request and shown under PASSWORD_RESET_DIALOG_TAG.
    passwordResetDialog = new PasswordResetDialog();
    passwordResetDialog.show(getSupportFragmentManager(), PASSWORD_RESET_DIALOG_TAG);
  }

  /**
   * Hides the progress shown by resetPassword and closes the reset dialog if it is still
   * referenced.
   */
  @Override
  public void onForgotPasswordSuccess() {
    hideProgress();
    if (passwordResetDialog != null) {
      passwordResetDialog.dismiss();
    }
  }

  /**
   * A username equal to DEMO, in any letter case, gets an alert instead of a reset. Any other name
   * is sent only while loginFragment is non-null: the typed login name becomes the current user
   * (empty if null), progress is shown, and forgotPassword2 is called with the name entered in the
   * dialog.
   */
  @Override
  public void resetPassword(String username) {
    if ("DEMO".equalsIgnoreCase(username)) {
      if (passwordResetDialog != null) {
        passwordResetDialog.dismiss();
      }

      AlertDialogRequest adr = new AlertDialogRequest(
          getString(R.string.demomode_alert_cannotresetpassword_title),
          getString(R.string.demomode_alert_cannotresetpassword_message),
          DIALOG_DEMOMODE_CANNOTRESETPASSWORD
      );
      adr.positiveText = getString(R.string.demomode_alert_cannotresetpassword_button);
      adr.show(getSupportFragmentManager());
    } else {
      PaymentApplication.instance.prepare();
      if (loginFragment != null) {
        ServerRequest request = ServerRequest.ForgotPassword;
        PaymentApplication.instance.prepare();
        PaymentApplication application = PaymentApplication.instance;
        String loginName = loginFragment.username;
        application.setCurrentUser(loginName == null ? "" : loginName, false);
        showProgress(loginFragment.getString(R.string.common_progress_generic));
        // A fresh ForgotPasswordCallback is created and registered for ForgotPassword before the
        // request is sent. RouterCallback carries the same session and request type.
        loginFragment.forgotPasswordCallback = loginFragment.new ForgotPasswordCallback();
        loginFragment.getReaderSettings().registerEventHandler(request, loginFragment.forgotPasswordCallback);
        app.payment.SessionManager session = loginFragment.getReaderSettings();
        Logger.log("j", "ForgotPassword", Logger.LogLevel.VERBOSE);
        ReaderOption transport = session.gateway;
        RouterCallback<String, String> resetCallback = new RouterCallback<>(session, request);
        ((UserGateway) transport).forgotPassword2(resetCallback, username);
      }
    }
  }

  @Override
  public void onForgotPasswordFailed() {
    hideProgress();
    if (passwordResetDialog != null) {
      // Marks the user name invalid so that the dialog shows the error, also after recreation.
      passwordResetDialog.isUsernameValid = false;
      passwordResetDialog.showError(R.string.login_dialog_passwordreset_invalid_username);
    }
  }

  /**
   * Shows the forced update alert under DIALOG_FORCE_APP_UPDATE. When that dialog reports
   * onTagLost, dialogResultListener opens the store listing.
   */
  @Override
  public void onAppUpdateRequired() {
    AlertDialogRequest apr = new AlertDialogRequest(
        getString(R.string.login_dialog_forcedappupdate_title),
        getString(R.string.login_dialog_forcedappupdate_message),
        DIALOG_FORCE_APP_UPDATE
    );
    apr.positiveText = getString(R.string.login_dialog_forcedappupdate_button_positive);
    apr.show(getSupportFragmentManager());
  }

  /**
   * Resets the action bar title for whichever BaseFragment now fills the container. It then
   * re-adds the connectivity listener and maps the four dialog tags to dialogResultListener,
   * replacing any listener already put under those tags. In demo mode the FirstLoginSetup handler
   * is registered again, matching its removal in onStop.
   */
  @Override
  public void onResume() {
    super.onResume();
    Logger.log(logTag, "onResume", Logger.LogLevel.DEBUG);

    FragmentManager fragMgr = getSupportFragmentManager();
    Fragment fragment = null;
    if (fragMgr != null) {
      fragment = fragMgr.findFragmentById(R.id.login_activity_fragment_container);
    }

    if (fragment != null && fragment instanceof BaseFragment) {
      BaseFragment newFragment = (BaseFragment)fragment;
      String newTitle = newFragment.getScreenTitle(this);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(newTitle);
      }
    }

    ConnectivityReceiver.addListener(this);

    ShownEventBus.INSTANCE.listeners.put(DIALOG_INVALID_SESSION, dialogResultListener);
    ShownEventBus.INSTANCE.listeners.put(DIALOG_FORCE_APP_UPDATE, dialogResultListener);
    ShownEventBus.INSTANCE.listeners.put(DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS, dialogResultListener);
    ShownEventBus.INSTANCE.listeners.put(DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP, dialogResultListener);

    if (inDemoMode) {
      getUserSession().registerEventHandler(ServerRequest.FirstLoginSetup,
          new LoginActivityCallback(this));
    }
  }

  /**
   * The dialog listeners are removed only if the window had focus at pause. When a dialog held
   * focus instead, the listeners stay so that its result can still reach this activity.
   */
  @Override
  public void onStop() {
    super.onStop();
    Logger.log(logTag, "onStop", Logger.LogLevel.DEBUG);

    if (hadWindowFocusOnPause) {
      // The invalid-session entry is removed only while it still points at this listener, so an
      // entry another listener put there is left alone.
      if (ShownEventBus.INSTANCE.listeners.get(DIALOG_INVALID_SESSION) == dialogResultListener) {
        ShownEventBus.INSTANCE.listeners.remove(DIALOG_INVALID_SESSION);
      }
      ShownEventBus.INSTANCE.listeners.remove(DIALOG_FORCE_APP_UPDATE);
      ShownEventBus.INSTANCE.listeners.remove(DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS);
      ShownEventBus.INSTANCE.listeners.remove(DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP);
    }

    if (inDemoMode) {
      getUserSession().unregisterEventHandler(ServerRequest.FirstLoginSetup);
    }
  }

  /**
   * Shows the action bar again before a setup screen; onViewPreparing hides it.
   */
  public final void resetActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
    }
  }

  @Override
  public void onViewPreparing() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
  }

  /**
   * Only these four values are saved; onCreate reads them back with the same keys.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // preserve terminal state
    outState.putBoolean(SAVEKEY_IN_DEMO_MODE, inDemoMode);
    outState.putBoolean(SAVEKEY_DATABASE_NORMALIZED, databaseNormalized);
    outState.putInt(SAVEKEY_SESSION_TIMEOUT_OVERRIDE, sessionTimeoutOverride);
    outState.putBoolean(SAVEKEY_SESSION_LOGIN_SUCCESSFUL, loginSuccessful);
  }

  /**
   * Clears the success flag and the shared session, then pops the top back-stack entry. When
   * showFragment pushed a setup screen, that pop returns to the login form.
   */
  public final void cancelFirstTimeSetup() {
    Logger.log(logTag, "Cancelling FirstTime workflow", Logger.LogLevel.DEBUG);
    loginSuccessful = false;
    SessionManager.getInstance().clearSession();

    getSupportFragmentManager().popBackStack();
  }

  /**
   * Runs only after a successful login and while isActive2 is true. The dismissal is posted to the
   * UI thread, where fragment dialogs are managed.
   */
  @Override
  public void onConnected() {
    if (loginSuccessful && isActive2()) {
      runOnUiThread(() -> DialogDismisser.dismissDialog(
          DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP, getSupportFragmentManager()));
    }
  }

  /**
   * Under the same conditions as onConnected, the connection-lost alert is shown on the UI thread.
   */
  @Override
  public void onDisconnected() {
    if (loginSuccessful && isActive2()) {
      runOnUiThread(this::showConnectionLostAlert);
    }
  }

  /**
   * Neither the back key nor an outside touch can dismiss the alert, so the user must press one of
   * its two buttons. Their results reach onTagFound and onTagLost in dialogResultListener.
   */
  public void showConnectionLostAlert() {
    AlertDialogRequest adr = new AlertDialogRequest(
        getString(R.string.connectionlost_alert_storeandforwarddisallowed_title),
        getString(R.string.connectionlost_alert_storeandforwarddisallowed_message),
        DIALOG_CONNECTION_LOST_DURING_LOGIN_OR_FIRST_TIME_SETUP
    );
    adr.positiveText = getString(R.string.connectionlost_alert_storeandforwarddisallowed_button_positive);
    adr.negativeText = getString(R.string.connectionlost_alert_storeandforwarddisallowed_button_negative);
    adr.cancelableBack = false;
    adr.cancelableTouch = false;
    adr.show(getSupportFragmentManager());
  }

  @Override
  public void attachBaseContext(final Context newBase) {
    // Wraps the base context with ViewPump so that view inflation in this activity goes through
    // its interceptors.
    super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  public boolean isConnected() {
    // Reports the receiver's static connection state.
    return ConnectivityReceiver.isConnected();
  }

  /**
   * The alert's tag is mapped to dialogResultListener, which cancels setup when the dialog reports
   * onTagLost.
   */
  public static void showTermsFailureAlert(final LoginActivity activity) {
    AlertDialogRequest result = new AlertDialogRequest(
        activity.getString(R.string.firsttimesetup_alert_failureacceptingtermsandconditions_title),
        activity.getString(R.string.firsttimesetup_alert_failureacceptingtermsandconditions_message),
        DIALOG_FAILEDACCEPTINGTERMSANDCONDITIONS
    );
    result.positiveText = activity.getString(R.string.common_button_ok);
    result.show(activity.getSupportFragmentManager());
  }
}
