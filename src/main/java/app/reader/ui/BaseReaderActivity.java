package app.reader.ui;

import payment.callback.InputOptions;
import app.payment.tender.ConfirmationView;
import app.firsttimesetup.TermsFragment;
import java.math.BigDecimal;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.login.LoginActivity;
import com.alnolix.mpos.sdk.Ingenico;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.device.ResourceUtils;
import app.device.ShownEventBus;
import app.firsttimesetup.BaseProgressActivity;
import payment.callback.DialogCallback;
import app.roam.types.DisplayMessage;
import app.roam.types.ServerRequest;
import app.firsttimesetup.OnlineLoginDialog;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.main.PaymentApplication;
import app.money.imaging.BitmapLoader;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.tender.CameraScanPresenter;
import app.payment.tender.CardPaymentContract;
import app.payment.tender.CardPaymentMethod;
import app.payment.tender.CardTenderFragment;
import app.payment.tender.KeyedPinpadPresenter;
import app.payment.tender.PaymentInputPresenter;
import app.payment.tender.PaymentKeyedOnPinpadFragment;
import app.payment.tender.PaymentInputPresenter2;
import app.payment.tender.CashInputPresenter;
import app.payment.tender.CashPaymentModel;
import app.payment.tender.CashPaymentPresenter;
import app.payment.tender.CustomTipDialog;
import app.payment.tender.PaymentCashFragment;
import app.payment.tender.PaymentServiceAdapter;
import app.payment.tender.PaymentTipFragment;
import app.payment.tender.Placeholder;
import app.payment.tender.TenderAmountHelper;
import app.payment.tender.TenderAmountPresenter;
import app.payment.tender.TenderChoicePresenter;
import app.payment.tender.TenderFlowPresenter;
import app.payment.tender.TenderPickerFragment;
import app.payment.tender.TipInputFragment;
import app.payment.tender.TipOptionsPresenter;
import app.payment.tender.TipPresenter;
import app.payment.tender.FirstTimePairingDialogFragment;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.InputValidator;
import app.payment.tender.KeyedPaymentFragment;
import app.payment.tender.KeyedSalePresenter;
import app.payment.tender.NavigationDrawerAdapter;
import app.payment.tender.PaymentArgs;
import app.payment.tender.QuickFlowCaptureFragment;
import app.payment.tender.QuickFlowCapturePresenter;
import app.payment.tender.QuickSalePresenter;
import app.payment.tender.ReceiptSettings;
import app.payment.tender.ReviewFragment;
import app.payment2.IngenicoReaderAdapter;
import app.payment.tender.ReceiptEmailDialog;
import app.payment.tender.ReceiptFragment;
import app.payment.tender.ReceiptPresenter;
import app.payment.tender.ReceiptPrinter;
import app.payment2.MobileSdkPlugin;
import app.settings.peripherals.AppVersionsFragment;
import app.settings.peripherals.ReceiptPrintersFragment;
import app.settings.peripherals.SettingsFragment;
import app.settings.peripherals.StringPair;
import app.settings.peripherals.TextDialogPresenter;
import app.roam.model.DeviceInfo;
import app.device.BluetoothScanner;
import app.device.HeadsetPlugReceiver;
import app.device.PairedReaderRegistry;
import app.device.UsbReaderHelper;
import app.settings.peripherals.AudioJackConnector;
import app.settings.peripherals.AudioJackPresenter;
import app.settings.peripherals.AudioJackReaderDialogFragment;
import app.settings.peripherals.BasePairDialogFragment;
import app.settings.peripherals.BluetoothPairingDialog;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.settings.peripherals.ConnectionHolder;
import app.settings.peripherals.DiscoveryContext;
import app.settings.peripherals.IntentRequest;
import app.settings.peripherals.LedPairingConfirmationDialog;
import app.settings.peripherals.ManageReadersFragment;
import app.settings.peripherals.MicPairingDialog;
import app.settings.peripherals.MicPermissionPresenter;
import app.settings.peripherals.PairingController;
import app.settings.peripherals.ReaderConnection;
import app.settings.peripherals.ReaderConnectionManager;
import app.settings.peripherals.ReaderDiscoveryPresenter;
import app.settings.peripherals.ReaderManagerPresenter;
import app.settings.peripherals.ReaderPairingPresenter;
import app.settings.peripherals.ReaderPresenter;
import app.settings.peripherals.ReaderPresenter2;
import app.settings.peripherals.ReaderSetupContext;
import app.settings.peripherals.UsbConnectPresenterImpl;
import app.settings.peripherals.UsbReaderDialog;
import app.roam.model.ReaderDevice;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReceiptOption;
import device.pairing.PairedDeviceStore;
import payment.callback.StatusListener;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;

/**
 * Base of the activities that work with the card reader: the navigation drawer, the fragment stack
 * in R.id.activity_main_container, the action bar, dialogs, the reader state and the inactivity
 * timer. Every screen gets its presenter here, in registerFragment, when it resumes.
 */
public abstract class BaseReaderActivity extends BaseProgressActivity implements FragmentResumeListener,
      ImageSourceDialog.ImageSourceListener, ConnectivityReceiver.ConnectivityListener, OnlineLoginDialog.PasswordListener {

   private static final String ONLINE_LOGIN_TAG = "DIALOG_ONLINE_LOGIN";

   private static final String SAVEKEY_UI_STATE = "SAVEKEY_UI_STATE";
   private static final String SAVEKEY_NAVIGATOR = "SAVEKEY_NAVIGATOR";
   private static final String SAVEKEY_ACTIONBAR_TITLE = "SAVEKEY_ACTIONBAR_TITLE";
   private static final String SAVEKEY_PRESENTER_STATE = "SAVEKEY_PRESENTER_STATE_";
   private static final int REQUEST_IMAGE_CAMERA = 301;
   private static final int REQUEST_IMAGE_GALLERY = 302;

   public DrawerLayout drawerLayout;
   public ListView drawerList;
   public View drawerView;
   public ActionBarDrawerToggle drawerToggle;
   public String actionBarTitle;
   public Bundle savedState;

   /** retries counts the seconds since the last user interaction. */
   public SessionState uiState = new SessionState();
   public BluetoothReaderState navigator = new BluetoothReaderState();
   public final ReaderState readerState = new ReaderState();
   public final DialogResultHandler dialogResultHandler = new DialogResultHandler();
   public final StatusListener readerListener = new ReaderStatusListener();
   public Timer sessionTimer;

   /** Presenter states by fragment class name, saved with the activity and handed back on restore. */
   public final Map<String, Serializable> pendingStates = new HashMap<>();
   public final Map<Fragment, ViewPresenter> presenters = new WeakHashMap<>();
   /** The screen waiting for an imported image. */
   public BitmapCallback bitmapCallback;
   /** A dialog's request is running. */
   public boolean requestRunning;

   public abstract List<FragmentDescriptor> getNavigationItems();

   /**
    * Sets the content view, from onCreate; a layout with a drawer calls initNavigationDrawer.
    */
   public abstract void onRestoreState(Bundle savedInstanceState);

   /**
    * The sale the screens of this activity work on.
    */
   public abstract PaymentTransaction getSale();

   /** Shows the text in the action bar. */
   public abstract void setStatusText(String text);

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         uiState = savedInstanceState.getParcelable(SAVEKEY_UI_STATE);
         navigator = savedInstanceState.getParcelable(SAVEKEY_NAVIGATOR);
         actionBarTitle = savedInstanceState.getString(SAVEKEY_ACTIONBAR_TITLE);
         for (String key : savedInstanceState.keySet()) {
            if (key.startsWith(SAVEKEY_PRESENTER_STATE)) {
               pendingStates.put(key.substring(SAVEKEY_PRESENTER_STATE.length()), savedInstanceState.getSerializable(key));
            }
         }
      }
      onRestoreState(savedInstanceState);
   }

   @Override
   public void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      if (drawerToggle != null) {
         drawerToggle.syncState();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (drawerToggle != null) {
         drawerToggle.onConfigurationChanged(newConfig);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
         return true;
      }
      // Without the drawer indicator the home button is the up arrow.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onResume() {
      super.onResume();
      for (String tag : new DialogIdList(dialogResultHandler)) {
         ShownEventBus.INSTANCE.statusByTag.put(tag, dialogResultHandler);
      }
      getReaderManager().addListener(readerListener);
      UsbReaderHelper.INSTANCE.listener = getReaderManager();
      refreshReaderState();
      sessionTimer = new Timer("session");
      sessionTimer.scheduleAtFixedRate(new SessionTimerTask(this), 1000, 1000);
      ConnectivityReceiver.addListener(this);
      showOnlineLoginIfNeeded();
   }

   @Override
   public void onPause() {
      super.onPause();
      ConnectivityReceiver.removeListener(this);
      if (sessionTimer != null) {
         sessionTimer.cancel();
      }
      getReaderManager().removeListener(readerListener);
      for (String tag : new DialogIdList(dialogResultHandler)) {
         // Another host may have taken the tag over in the meantime.
         if (ShownEventBus.INSTANCE.statusByTag.get(tag) == dialogResultHandler) {
            ShownEventBus.INSTANCE.statusByTag.remove(tag);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putParcelable(SAVEKEY_UI_STATE, uiState);
      outState.putParcelable(SAVEKEY_NAVIGATOR, navigator);
      outState.putString(SAVEKEY_ACTIONBAR_TITLE, actionBarTitle);
      for (Map.Entry<Fragment, ViewPresenter> entry : presenters.entrySet()) {
         Serializable state = stateOf(entry.getValue());
         if (state != null) {
            pendingStates.put(entry.getKey().getClass().getName(), state);
         }
      }
      saveFragmentStates(pendingStates, outState);
   }

   public static void saveFragmentStates(Map<String, Serializable> states, Bundle outState) {
      for (Map.Entry<String, Serializable> entry : states.entrySet()) {
         outState.putSerializable(SAVEKEY_PRESENTER_STATE + entry.getKey(), entry.getValue());
      }
   }

   public static Serializable stateOf(ViewPresenter presenter) {
      if (presenter instanceof StatefulPresenter) {
         return ((StatefulPresenter) presenter).getState();
      }
      if (presenter instanceof QuickFlowCapturePresenter) {
         return ((QuickFlowCapturePresenter) presenter).getState();
      }
      return null;
   }

   /**
    * Gives the fragment its presenter, built on the core's managers, the first time it resumes; a
    * state saved before the activity was recreated is handed back to the new presenter.
    */
   public void registerFragment(Fragment fragment) {
      if (presenters.containsKey(fragment)) {
         return;
      }
      Serializable state = pendingStates.remove(fragment.getClass().getName());
      if (fragment instanceof QuickFlowCaptureFragment) {
         QuickFlowCaptureFragment view = (QuickFlowCaptureFragment) fragment;
         // The code read is stored in the sale under the three field names.
         CameraScanPresenter presenter = new CameraScanPresenter(new PaymentArgs(getApplicationContext(), getSale(),
               getAppSettingsIntent(), getString(R.string.quickflow_field_account),
               getString(R.string.quickflow_field_invoice), getString(R.string.quickflow_field_amount)));
         if (state != null) {
            presenter.restoreState(view, (PresenterState) state);
         } else {
            presenter.attachView(view);
         }
         presenters.put(fragment, presenter);
      } else if (fragment instanceof AppVersionsFragment) {
         TextDialogPresenter presenter = new TextDialogPresenter(new StringPair(PaymentApplication.getVersionName(),
               Ingenico.getInstance().getVersion()));
         presenter.attachView((AppVersionsFragment) fragment);
         presenters.put(fragment, presenter);
      } else {
         ViewPresenter presenter = createReaderPresenter(fragment);
         if (presenter != null) {
            presenter.attachView((PresenterView) fragment);
            if (state != null && presenter instanceof StatefulPresenter) {
               ((StatefulPresenter) presenter).onStateChanged((PresenterView) fragment, (PresenterState) state);
            }
         } else {
            presenter = createTenderPresenter(fragment);
            if (presenter instanceof StatefulPresenter) {
               ((StatefulPresenter) presenter).onStateChanged((PresenterView) fragment, (PresenterState) state);
            } else if (presenter != null) {
               presenter.attachView((PresenterView) fragment);
            }
         }
         if (presenter != null) {
            presenters.put(fragment, presenter);
         }
      }
   }

   /**
    * The presenter of a reader screen or dialog, on the core's reader manager and this activity's
    * reader state; the pairing dialogs report to the connect-new-reader screen's presenter.
    */
   public ViewPresenter createReaderPresenter(Fragment fragment) {
      DeviceConfig readers = getReaderManager();
      if (fragment instanceof ManageReadersFragment) {
         return new ReaderManagerPresenter(new ReaderSetupContext(this, navigator, readers, PairedReaderRegistry.INSTANCE, false));
      } else if (fragment instanceof ConnectNewReaderFragment) {
         return new PairingController(new AudioJackConnector(this, BluetoothScanner.INSTANCE, readers, navigator, false));
      } else if (fragment instanceof BasePairDialogFragment) {
         ReaderDiscoveryPresenter presenter = new ReaderDiscoveryPresenter(new DiscoveryContext(this, readers,
               PairedReaderRegistry.INSTANCE.getPairedReaders(), navigator));
         presenter.attachPairingPresenter(getPairingPresenter());
         return presenter;
      } else if (fragment instanceof BluetoothPairingDialog) {
         ReaderPresenter presenter = new ReaderPresenter();
         presenter.attachPairingPresenter(getPairingPresenter());
         return presenter;
      } else if (fragment instanceof MicPairingDialog) {
         MicPermissionPresenter presenter = new MicPermissionPresenter(new IntentRequest(this, readers, navigator, getAppSettingsIntent()));
         presenter.setReaderListener(getPairingPresenter());
         return presenter;
      } else if (fragment instanceof AudioJackReaderDialogFragment) {
         return new AudioJackPresenter(new ReaderConnection(this, readers, HeadsetPlugReceiver.INSTANCE, navigator, false));
      } else if (fragment instanceof UsbReaderDialog) {
         return new UsbConnectPresenterImpl(new ReaderConnectionManager(this, readers, UsbReaderHelper.INSTANCE, navigator));
      } else if (fragment instanceof LedPairingConfirmationDialog) {
         return new ReaderPairingPresenter(new ConnectionHolder(readers, navigator));
      }
      return null;
   }

   /** The presenter of the connect-new-reader screen shown, which the pairing dialogs hand the chosen reader. */
   public ReaderPresenter2 getPairingPresenter() {
      for (Map.Entry<Fragment, ViewPresenter> entry : presenters.entrySet()) {
         if (entry.getValue() instanceof ReaderPresenter2 && entry.getKey().isAdded()) {
            return (ReaderPresenter2) entry.getValue();
         }
      }
      return null;
   }

   /**
    * The presenter of a tender screen, on a model of the sale and the core's managers; null for
    * the other screens.
    */
   public ViewPresenter createTenderPresenter(Fragment fragment) {
      PaymentTransaction sale = getSale();
      SessionManager session = getUserSession();
      DecimalFormat format = CurrencyUtils.formatterFor(getTransaction());
      boolean demo = isDemoUser();
      boolean geo = getTransaction().getCollectGeoLocation().enabled3;
      if (fragment instanceof TenderPickerFragment) {
         return new TenderChoicePresenter(new TenderFlowPresenter(getApplicationContext(), sale, format, demo, false, session,
               getNetwork(), getCache(), getTracker(), uiState, new Placeholder()));
      } else if (fragment instanceof PaymentCashFragment) {
         return new CashPaymentPresenter(new CashPaymentModel(getApplicationContext(), sale, format, demo, false, getNetwork(),
               getCache(), uiState, session.userName, geo, session.createDataStore()));
      } else if (fragment instanceof KeyedPaymentFragment) {
         return new KeyedSalePresenter(new ReceiptPrinter(getApplicationContext(), sale, format, demo, false, session, getTracker(),
               getNetwork(), getCache(), uiState, PaymentApplication.instance.unvalidatedCardAllowed));
      } else if (fragment instanceof CardTenderFragment) {
         return new PaymentInputPresenter2(new CardPaymentMethod(getApplicationContext(), sale, format, demo, false, session,
               getReaderManager(), getNetwork(), getCache(), uiState));
      } else if (fragment instanceof PaymentKeyedOnPinpadFragment) {
         return new PaymentInputPresenter(new KeyedPinpadPresenter(getApplicationContext(), sale, format, demo, false, session,
               getReaderManager(), getNetwork(), getCache(), uiState));
      } else if (fragment instanceof TipInputFragment) {
         return new TipPresenter(new TipOptionsPresenter(getApplicationContext(), sale, getTransaction().getTips(), format, sale.scale,
               sale.roundingMode, getNetwork(), geo, session.createDataStore()));
      } else if (fragment instanceof CustomTipDialog) {
         TenderAmountPresenter presenter = new TenderAmountPresenter(new TenderAmountHelper(sale, format, getTransaction().getCurrency(),
               sale.scale, sale.roundingMode, uiState));
         // the tip screen under the dialog takes the custom tip
         presenter.setPresenter((TipPresenter) presenters.get(((PaymentTipFragment) getTopFragment(getSupportFragmentManager())).tipFragment));
         return presenter;
      } else if (fragment instanceof ReceiptFragment) {
         return new ReceiptPresenter(new PaymentServiceAdapter(getPreferences(), getCache(), session, getTracker(), sale, format,
               getTracker().isConnected()));
      } else if (fragment instanceof ReviewFragment) {
         return new QuickSalePresenter(new ReceiptSettings(sale, format, getString(R.string.quickflow_label_item), getContentResolver(),
               getResources().getBoolean(R.bool.show_notes_invoice_on_receipt_is_required)));
      } else if (fragment instanceof ReceiptEmailDialog) {
         CashInputPresenter presenter = new CashInputPresenter(new InputValidator());
         presenter.setListener((CardPaymentContract) presenters.get(getTopFragment(getSupportFragmentManager())));
         return presenter;
      }
      return null;
   }

   @Override
   public void onFragmentResumed(BaseFragment fragment) {
      registerFragment(fragment);
      if (fragment == getTopFragment(getSupportFragmentManager())) {
         setActionBarTitleToTopFragment(getSupportFragmentManager());
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Navigation drawer
   ///////////////////////////////////////////////////////////////////////////

   public void initNavigationDrawer() {
      drawerLayout = (DrawerLayout) findViewById(R.id.navigationdrawer_layout);
      drawerView = findViewById(R.id.navigationdrawer_view);
      drawerList = (ListView) findViewById(R.id.navigationdrawer_list);
      drawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.navigation_drawer_listview_item, getNavigationItems()));
      setHomeButtonEnabled(true);
   }

   public void setHomeButtonEnabled(boolean enabled) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(enabled);
         actionBar.setHomeButtonEnabled(enabled);
      }
   }

   /**
    * A disabled drawer is closed, locked and loses its action bar indicator.
    */
   public void setDrawerEnabled(boolean enabled) {
      if (drawerLayout != null) {
         if (!enabled) {
            drawerLayout.closeDrawer(drawerView, false);
         }
         drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      }
      if (drawerToggle != null) {
         drawerToggle.setDrawerIndicatorEnabled(enabled);
      }
   }

   public void showNavigationDrawer(boolean show) {
      setDrawerEnabled(show);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Fragment stack and action bar
   ///////////////////////////////////////////////////////////////////////////

   public void pushFragment(int containerId, Fragment fragment, boolean addToBackStack) {
      replaceFragment(containerId, fragment, addToBackStack, 0, 0, 0, 0);
   }

   /**
    * The fragment's class name is its tag and its back stack entry name. The animations apply
    * when any of them is set.
    */
   public void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
      String name = fragment.getClass().getName();
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      if (enterAnim != 0 || exitAnim != 0 || popEnterAnim != 0 || popExitAnim != 0) {
         transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
      }
      transaction.replace(containerId, fragment, name);
      if (addToBackStack) {
         transaction.addToBackStack(name);
      }
      transaction.commitAllowingStateLoss();
   }

   public void clearBackStack() {
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (fragmentManager.getBackStackEntryCount() > 0) {
         fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
   }

   public Fragment getTopFragment(FragmentManager fragmentManager) {
      return fragmentManager.findFragmentById(R.id.activity_main_container);
   }

   public void setActionBarTitleToTopFragment(FragmentManager fragmentManager) {
      Fragment top = getTopFragment(fragmentManager);
      if (top instanceof BaseFragment) {
         actionBarTitle = ((BaseFragment) top).getScreenTitle(this);
      }
      restoreActionBar();
   }

   /**
    * Shows the action bar with actionBarTitle and the reader status.
    */
   public void restoreActionBar() {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.show();
         setActionBarTitle(actionBarTitle);
         updateReaderStatusIndicator();
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Dialogs
   ///////////////////////////////////////////////////////////////////////////

   public void showDialog(String title, String message, String positiveText, String negativeText, boolean cancelable, String tag) {
      AlertDialogRequest request = new AlertDialogRequest(title, message, tag);
      request.positiveText = positiveText;
      request.negativeText = negativeText;
      request.cancelableBack = cancelable;
      request.cancelableTouch = cancelable;
      request.show(getSupportFragmentManager());
   }

   public void dismissDialogs() {
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
         if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
         }
      }
   }

   /**
    * A Bluetooth reader starts pairing (the connect screen's showWarning): the first-time pairing
    * hint shows once a session, until the user chooses "don't show again".
    */
   public void onWarning() {
      if (!navigator.pairingHintShown && !CommonUtils.getBooleanPref(CommonUtils.unusedString, "LEARNED_BLUETOOTH_PAIRING", false)) {
         new FirstTimePairingDialogFragment().show(getSupportFragmentManager(), FirstTimePairingDialogFragment.class.getSimpleName());
      }
   }

   public Intent getAppSettingsIntent() {
      return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
   }

   /**
    * Asks before logging out; the answer comes back to the DialogResultHandler.
    */
   public void onLogoutRequested() {
      showDialog(getString(R.string.logout_alert_confirm_title), getString(R.string.logout_alert_confirm_message),
            getString(R.string.logout_alert_confirm_button_positive), getString(R.string.logout_alert_confirm_button_negative),
            true, "confirm_logout");
   }

   ///////////////////////////////////////////////////////////////////////////
   // Session
   ///////////////////////////////////////////////////////////////////////////

   public SessionManager getLoginSession() {
      return getUserSession();
   }

   public SessionManager getAccountManager() {
      return getUserSession();
   }

   public SessionManager getReaderSettings() {
      return getUserSession();
   }

   public TransactionManager2 getRequestManager() {
      return getCache();
   }

   public SessionState getScreenState() {
      return uiState;
   }

   public BluetoothReaderState getNavigator() {
      return navigator;
   }

   public boolean isOffline() {
      return getUserSession().offlineLogin;
   }

   /** True while the payment SDK works on a transaction. */
   public boolean isTransactionInProgress() {
      return ((MobileSdkPlugin) getNetwork().processor).active;
   }

   public boolean isPaymentInProgress() {
      return getNetwork().inProgress;
   }

   /** True when the boarded demo account is the one signed in. */
   public boolean isDemoUser() {
      return getUserSession().userName != null && getUserSession().userName.equalsIgnoreCase(PairedDeviceStore.getString2("demousername", null));
   }

   /** A dialog's request keeps the screen on while it runs; the dialog's fields stay editable otherwise. */
   public void setLoading(boolean loading) {
      requestRunning = loading;
      if (loading) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }

   public boolean isEditable() {
      return !requestRunning;
   }

   @Override
   public void onUserInteraction() {
      super.onUserInteraction();
      uiState.retries = 0;
   }

   /**
    * The inactivity timer calls this off the main thread; the timer stops so that the session
    * ends once.
    */
   @Override
   public void logout(boolean forced) {
      if (sessionTimer != null) {
         sessionTimer.cancel();
      }
      runOnUiThread(() -> super.logout(forced));
   }

   /**
    * Back to the login screen, which tells of an expired session.
    */
   @Override
   public void onLogoutFinished(boolean fromSession) {
      Intent intent = new Intent(this, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      if (fromSession) {
         intent.putExtra("session_expired", true);
      }
      startActivity(intent);
      finish();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Reader
   ///////////////////////////////////////////////////////////////////////////

   public DeviceConfig getReaderManager() {
      return getTracker();
   }

   public void refreshReaderState() {
      setConnectionState(getReaderManager().isConnected() ? ReaderConnectionState.Connected : ReaderConnectionState.Unavailable);
   }

   public void setConnectionState(ReaderConnectionState state) {
      readerState.connectionState = state;
      readerState.connected = state == ReaderConnectionState.Connected;
      updateReaderStatusIndicator();
   }

   /**
    * The reader's state is the action bar subtitle; the inactivity timer calls this off the main
    * thread.
    */
   public void updateReaderStatusIndicator() {
      runOnUiThread(() -> {
         ActionBar actionBar = getSupportActionBar();
         if (actionBar != null) {
            actionBar.setSubtitle(ResourceUtils.getBluetoothStatusLabel(readerState.connectionState));
         }
      });
   }

   /**
    * A firmware check's outcome, under its dialog tag: a check the user asked for is always told,
    * one made on connecting only when an update is out. The update installs from the dialog's
    * positive button.
    */
   public void onFirmwareStatus(ReceiptOption action, boolean background) {
      String tag = "DIALOG_UPDATE_FIRMWARE_" + (action == ReceiptOption.NO ? "NONE" : action.name()) + (background ? "" : "_MANUAL");
      if (!background) {
         hideProgress();
      }
      if (!new DialogIdList(dialogResultHandler).contains(tag)) {
         return;
      }
      boolean update = action == ReceiptOption.OPTIONAL || action == ReceiptOption.REQUIRED;
      int title = action == ReceiptOption.REQUIRED ? R.string.readers_firmware_required_title : action == ReceiptOption.OPTIONAL
            ? R.string.readers_firmware_optional_title : action == ReceiptOption.NO ? R.string.readers_firmware_none_title : R.string.readers_firmware_unknown_title;
      int message = action == ReceiptOption.REQUIRED ? R.string.readers_firmware_required_message : action == ReceiptOption.OPTIONAL
            ? R.string.readers_firmware_optional_message : action == ReceiptOption.NO ? R.string.readers_firmware_none_message : R.string.readers_firmware_unknown_message;
      showDialog(getString(title), getString(message), getString(update ? R.string.readers_firmware_button_install : R.string.common_button_ok),
            update ? getString(R.string.readers_firmware_button_later) : null, true, tag);
   }

   /** Sets the connected reader up when it needs it; it then reports itself ready. */
   public void setupReaderIfRequired() {
      getReaderManager().deviceManager.shutdown();
   }

   /** Downloads and installs the reader's firmware update, with its progress, then tells the result. */
   public void installFirmware() {
      showProgress(getString(R.string.readers_firmware_progress_download), 0, null);
      getReaderManager().deviceManager.addCallback(new DialogCallback<String, String>() {
         @Override
         public void onResultData(Map<String, String> progress) {
            // the adapter hands over one map for every report and empties it once done
            if (progress.get("ProgressTotal") == null) {
               return;
            }
            boolean installing = DisplayMessage.InstallingReaderFirmware.toString().equals(progress.get("ProgressMessage"));
            showProgress(getString(installing ? R.string.readers_firmware_progress_install : R.string.readers_firmware_progress_download),
                  100.0 * Long.parseLong(progress.get("ProgressCurrent")) / Math.max(1, Long.parseLong(progress.get("ProgressTotal"))), null);
         }

         @Override
         public void onResponse(Map<String, String> result) {
            hideProgress();
            boolean installed = "0000".equals(result.get("DF39"));
            showDialog(getString(installed ? R.string.readers_firmware_installed_title : R.string.readers_firmware_failed_title),
                  getString(installed ? R.string.readers_firmware_installed_message : R.string.readers_firmware_failed_message),
                  getString(R.string.common_button_ok), null, true,
                  installed ? "DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED" : "DIALOG_UPDATE_FIRMWARE_RESULT_FAILED_OPTIONAL");
         }
      });
   }

   /** Receipts print when the app has its printer plug-in. */
   public boolean isPrinterSupported() {
      return getPreferences().isPrinterAvailable();
   }

   /**
    * The printer the receipt printers screen or its dialogs hand over becomes the printer
    * receipts go to.
    */
   public void onReaderPaired(ReaderDevice printer) {
      getPreferences().selectPrinter(printer);
   }

   /** A printer picked among the bonded ones is selected, which saves it as paired. */
   public void updateItem(ReaderDevice printer, boolean showMenu) {
      onReaderPaired(printer);
      refreshPrinters();
   }

   /** The printer handed over before is forgotten: disconnected and removed from the paired ones. */
   public void onForgetCompleted() {
      if (getPreferences().selectedPrinter != null) {
         getPreferences().disconnectPrinter();
         PairedDeviceStore.removePrinter(getPreferences().selectedPrinter);
      }
      refreshPrinters();
   }

   /** The receipt printers screen, when settings shows it, lists the paired printers again. */
   public void refreshPrinters() {
      Fragment top = getTopFragment(getSupportFragmentManager());
      Fragment detail = top instanceof SettingsFragment ? ((SettingsFragment) top).getCurrentFragment() : null;
      if (detail instanceof ReceiptPrintersFragment) {
         ((ReceiptPrintersFragment) detail).refreshPrinterList();
      }
   }

   public void onReaderError(String errorCode, String dialogTag) {
      showDialog(ResourceUtils.getResponseCodeTitle(this, errorCode, R.string.common_dialog_systemerror_title),
            ResourceUtils.getResponseCodeMessage(this, errorCode), getString(R.string.common_button_ok), null, false, dialogTag);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Images
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The image picker offered to the screen that wants an image: camera or gallery. The screen
    * shows it in its own container.
    */
   public BaseDialogFragment createFragment(BitmapCallback callback) {
      bitmapCallback = callback;
      ImageSourceDialog picker = new ImageSourceDialog();
      Bundle args = new Bundle();
      args.putParcelable("argument_camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
      args.putParcelable("argument_gallery", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
      picker.setArguments(args);
      return picker;
   }

   /** A recreated screen that waits for an image takes the place of the old one. */
   public void onScreenChanged(BitmapCallback callback) {
      bitmapCallback = callback;
   }

   public void onCameraSelected(Intent intent) {
      startActivityForResult(intent, REQUEST_IMAGE_CAMERA);
   }

   public void onGallerySelected(Intent intent) {
      startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
   }

   /** The picker's back arrow. */
   public void onBackPressed2() {
      closeImagePicker();
   }

   public void onDialogDismissed(DialogInterface dialog) {
   }

   /**
    * The camera answers with a small bitmap, the gallery with the picked image's uri; the image
    * goes to the waiting screen, and its picker closes.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK && data != null && bitmapCallback != null
            && (requestCode == REQUEST_IMAGE_CAMERA || requestCode == REQUEST_IMAGE_GALLERY)) {
         bitmapCallback.onBitmapLoaded(requestCode == REQUEST_IMAGE_CAMERA ? (Bitmap) data.getExtras().get("data")
               : BitmapLoader.loadBitmap(getContentResolver(), data.getData()));
         closeImagePicker();
      }
   }

   /**
    * Back closes the image picker of the waiting screen first; then the screen on top handles it
    * (shouldHideToolbar is the screen's back handler: true when it took the back itself).
    */
   @Override
   public void onBackPressed() {
      Fragment top = getTopFragment(getSupportFragmentManager());
      if (!closeImagePicker() && !(top instanceof BaseFragment && ((BaseFragment) top).shouldHideToolbar())) {
         super.onBackPressed();
      }
   }

   public boolean closeImagePicker() {
      if (bitmapCallback instanceof Fragment && ((Fragment) bitmapCallback).isAdded()
            && ((Fragment) bitmapCallback).getChildFragmentManager().getBackStackEntryCount() > 0) {
         ((Fragment) bitmapCallback).getChildFragmentManager().popBackStack();
         return true;
      }
      return false;
   }

   /**
    * Hands the image at the path to the screen that asked for it.
    */
   public void showImage(String path) {
      Bitmap bitmap = BitmapLoader.loadBitmapFromPath(getContentResolver(), path);
      if (bitmapCallback != null) {
         bitmapCallback.onBitmapLoaded(bitmap);
      }
   }

   public interface BitmapCallback {
      void onBitmapLoaded(Bitmap bitmap);
   }

   /**
    * Where the reader stands; connected mirrors connectionState.
    */
   public static final class ReaderState {
      public ReaderConnectionState connectionState = ReaderConnectionState.Unavailable;
      public boolean connected;
   }

   /**
    * Answers to the dialogs whose tags DialogIdList names: the positive button of the logout
    * confirmation and of the invalid session alert ends the session, that of a permission alert
    * opens the app's settings, that of a firmware update alert installs the update, and that of
    * the reader-in-the-audio-jack question connects that reader.
    */
   public class DialogResultHandler implements ShownEventBus.StatusListener {

      @Override
      public void onTagFound(String tag) {
      }

      @Override
      public void onTagLost(String tag) {
         switch (tag) {
            case "confirm_logout":
               logout(false);
               break;
            case "DIALOG_INVALID_SESSION":
               logout(true);
               break;
            case "DIALOG_PERMISSION_REQUIRED_CAMERA":
            case "DIALOG_PERMISSION_REQUIRED_MICROPHONE":
            case "DIALOG_PERMISSION_REQUIRED_LOCATION":
               startActivity(getAppSettingsIntent());
               break;
            case "DIALOG_UPDATE_FIRMWARE_OPTIONAL":
            case "DIALOG_UPDATE_FIRMWARE_OPTIONAL_MANUAL":
            case "DIALOG_UPDATE_FIRMWARE_REQUIRED":
            case "DIALOG_UPDATE_FIRMWARE_REQUIRED_MANUAL":
               installFirmware();
               break;
            case "DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION":
               CommonUtils.initReader(getReaderManager(), navigator, BaseReaderActivity.this);
               break;
            case "DIALOG_PERIPHERAL_BLUETOOTH_FORGET":
               startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
               break;
            default:
               Logger.log("BaseReaderActivity", "no action for dialog " + tag, Logger.LogLevel.DEBUG);
               break;
         }
      }

      @Override
      public void onTagError(String tag) {
      }
   }

   /**
    * Follows the reader's connection for the status indicator, as the reader adapter reports it:
    * detection started, its firmware status, setting up, ready, then not ready, failed or
    * unsupported. A reader that
    * becomes ready is the connected one: the reader being connected, or else a reader found on
    * the audio jack or USB, which becomes the detected reader.
    */
   public class ReaderStatusListener implements StatusListener {

      @Override
      public void onConnected(boolean releasing) {
         runOnUiThread(() -> {
            if (navigator.connectedReader != null) {
               navigator.setConnectedReader(null);
            }
            navigator.onReaderDisconnected(null);
            setConnectionState(ReaderConnectionState.Unavailable);
         });
      }

      @Override
      public void onDisconnected(boolean ready) {
         runOnUiThread(() -> setConnectionState(ReaderConnectionState.SettingUp));
      }

      @Override
      public void onReady(boolean ready) {
         runOnUiThread(() -> setConnectionState(ReaderConnectionState.Unavailable));
      }

      @Override
      public void onWarning(boolean ready, String message) {
         runOnUiThread(() -> setConnectionState(ReaderConnectionState.Unavailable));
      }

      @Override
      public void onTransactionResult(boolean success, String resultCode, ReceiptOption action, boolean background, String tag) {
         runOnUiThread(() -> {
            onFirmwareStatus(action, background);
            // A reader just connected is set up, unless it must first take its firmware update.
            if (background && action != ReceiptOption.REQUIRED) {
               setupReaderIfRequired();
            }
         });
      }

      @Override
      public void onSetup(boolean ready) {
         runOnUiThread(() -> {
            DeviceConfig readers = getReaderManager();
            // a reader opened to be paired over the audio jack is not ready for payments
            if (!readers.isReady()) {
               return;
            }
            DeviceInfo current = navigator.getCurrentReader();
            if (current != null) {
               // a reader paired before its serial was known is stored with it now
               if (TextUtils.isEmpty(current.model)) {
                  PairedReaderRegistry.INSTANCE.updateReader(current, readers.getReaderVersion());
               }
               navigator.setConnectedReader(current);
            } else if (readers.getDeviceType() != null) {
               String serial = ((IngenicoReaderAdapter) readers.deviceManager).serialNumber;
               navigator.detectedReader = new DeviceInfo(readers.getDeviceType(), readers.getReaderConfig(),
                     readers.getDeviceType().toString(), serial, serial, ReaderConnectionState.Connected);
               navigator.notifyDiscoveryListeners(true);
            }
            setConnectionState(ReaderConnectionState.Connected);
         });
      }

      @Override
      public void onSigned(boolean ready) {
         runOnUiThread(() -> setConnectionState(ReaderConnectionState.Unavailable));
      }

      @Override
      public void onDeviceReady(boolean ready) {
         runOnUiThread(() -> setConnectionState(ReaderConnectionState.Connecting));
      }

      @Override
      public void onBusy(boolean ready) {
      }
   }

   /**
    * After an offline login, the network's return asks for the password, to sign in online again.
    */
   @Override
   public void onConnected() {
      app.firsttimesetup.SessionManager session = app.firsttimesetup.SessionManager.getInstance();
      if (session.offline && session.dialogState == OnlineLoginDialog.DialogState.NotNeeded) {
         session.dialogState = OnlineLoginDialog.DialogState.Needed;
      }
      showOnlineLoginIfNeeded();
   }

   @Override
   public void onDisconnected() {
   }

   public void showOnlineLoginIfNeeded() {
      if (isActive2() && app.firsttimesetup.SessionManager.getInstance().dialogState == OnlineLoginDialog.DialogState.Needed) {
         new OnlineLoginDialog().show(getSupportFragmentManager(), ONLINE_LOGIN_TAG);
      }
   }

   @Override
   public void onPasswordSubmitted(String password) {
      final SessionManager session = getLoginSession();
      session.registerEventHandler(ServerRequest.Login, new DialogCallback<String, String>() {
         @Override
         public void onResponse(Map<String, String> response) {
            session.unregisterEventHandler(ServerRequest.Login);
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(ONLINE_LOGIN_TAG);
            if ("0000".equals(response.get("DF39"))) {
               app.firsttimesetup.SessionManager.getInstance().offline = false;
               if (dialog instanceof OnlineLoginDialog) {
                  ((OnlineLoginDialog) dialog).dismiss();
               }
            } else if (dialog instanceof OnlineLoginDialog) {
               ((OnlineLoginDialog) dialog).passwordField.setError(ResourceUtils.getResponseCodeMessage(BaseReaderActivity.this, response.get("DF39")));
            }
         }
      });
      session.login(this, session.userName, password, false);
   }

   // Host answers that the home and the app-link sale share.

   public void onFragmentReady(Fragment fragment) {
      registerFragment(fragment);
   }

   public PaymentTransaction getReaderConnection() {
      return getSale();
   }

   public DecimalFormat getAmountFormat() {
      return CurrencyUtils.formatterFor(getTransaction());
   }

   public String formatAmount(BigDecimal amount) {
      return getAmountFormat().format(amount);
   }

   public String formatAmountWithCurrency(BigDecimal amount, String currency) {
      return formatAmount(amount);
   }

   /** The sale's total without a tip. */
   public String getLanguage() {
      return formatAmount(getSale().getApprovedAmount());
   }

   /** Minutes without a touch before the session ends; uiState.retries counts the seconds. */
   public int getRetryLimit() {
      return getTransaction().getSessionTimeout().value;
   }

   public void showMessage2(String message) {
      actionBarTitle = message;
      restoreActionBar();
   }

   /**
    * A failed reply: its result code (DF39) picks the dialog; an invalid session ends it. Screens
    * such as reporting hand over every reply, so a successful one (DF39 0000, no DF5C) shows nothing.
    */
   public void handleResponse(Map<String, String> response) {
      if (CommonUtils.isDf39Zero(response) && response.get("DF5C") == null) {
         return;
      }
      String code = response == null ? null : response.get("DF39");
      onReaderError(code, "2100".equals(code) || "2001".equals(code) ? "DIALOG_INVALID_SESSION" : "general_error");
   }

   public void showOfflineNotice() {
      showDialog(null, getString(R.string.notavailableoffline_alert_message), getString(R.string.common_button_ok), null, true,
            "DIALOG_NOT_AVAILABLE_OFFLINE");
   }

   public void notifyReaderState(ReaderDevice reader, boolean connected) {
      setConnectionState(connected ? ReaderConnectionState.Connected : ReaderConnectionState.Unavailable);
   }

   /** The tender screens' own requests; their screens bring them. */
   public void sendRequest(DisplayMessage message, String value) {
   }

   /** Alert 136: the merchant requires the location for voids and refunds, and it is off. */
   public void setRetryCount(int alertId) {
      if (alertId == 136) {
         showDialog(getString(R.string.paymentinput_alert_gpsisoff_title), getString(R.string.paymentinput_alert_gpsisoff_message),
               getString(R.string.common_button_ok), null, true, "DIALOG_GPS_IS_OFF");
      }
   }

   /** What needs an online session, when signed in offline, starts over at login once the user agrees. */
   public void resetSession() {
      onLogoutRequested();
   }

   public void onHelpCenterClicked() {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_help_url_helpcenter))));
   }

   /** The terms shown from settings are read only: they report no result. */
   public void onTermsResult(TermsFragment.TermsResult result) {
   }

   /** The reader list starts. */
   public void showLoading() {
      refreshReaderState();
   }

   public void showConnecting() {
      refreshReaderState();
   }

   /** A Bluetooth reader of the list is being connected. */
   public void showConnected() {
      setConnectionState(ReaderConnectionState.Connecting);
   }

   /** A reader of the list is being connected. */
   public void clearReaders() {
      setConnectionState(ReaderConnectionState.Connecting);
   }

   /** An unavailable reader was picked: its name shows. */
   public void showReaderName(String readerName) {
      setStatusText(readerName);
   }

   public void onStateChanged(ReaderConnectionState state) {
      setConnectionState(state);
   }

   public void onSuccess() {
      refreshReaderState();
   }

   public void onWarningHidden() {
   }

   /** The reader's connection state was reset. */
   public void onRequestPermission() {
      refreshReaderState();
   }

   /** A pairing dialog's scan for Bluetooth readers runs or stops. */
   public void onStartScan() {
      navigator.enterPairingDiscovery();
   }

   public void onStopRequested() {
      navigator.exitPairingDiscovery();
   }

   public void onReleaseRequested() {
      navigator.exitPairingDiscovery();
   }

   /** The audio-jack pairing dialog was left; its presenter leaves the pairing mode. */
   public void onPairingCancelled() {
   }

   public void showError() {
      showDialog(getString(R.string.readers_pairing_failed_title), getString(R.string.readers_pairing_failed_message),
            getString(R.string.common_button_ok), null, true, "DIALOG_READER_PAIRING_FAILED");
   }

   /** The reader shows its light sequence again. */
   public void onRestartRequested() {
      showProgress(getString(R.string.settings_bluetoothreaders_progress_pairing));
   }

   /** A reader that pairs with a passkey or lights is forgotten in the Bluetooth settings too. */
   public void resetPairing() {
      showDialog(getString(R.string.readers_forget_title), getString(R.string.readers_forget_message),
            getString(R.string.readers_forget_button_positive), getString(R.string.readers_forget_button_negative), true,
            "DIALOG_PERIPHERAL_BLUETOOTH_FORGET");
   }

   // The card screens' host (CardTenderListener, PaymentTenderListener) and the application list's (AidSelectionListener)

   /** The reader gave up on the card (the swipe was cancelled): back to the picker. */
   public void cancelTransaction() {
      getSupportFragmentManager().popBackStack();
   }

   /** A reader answer that ends in a dialog of its own (a battery too low for a transaction). */
   public void notifyTransaction(String responseCode, String dialogTag) {
      onReaderError(responseCode, dialogTag);
   }

   /** The drawer stays shut while a dialog stops the card sale from being cancelled. */
   public void notifyChipEnabled(boolean enabled) {
      setDrawerEnabled(enabled);
   }

   public boolean isAbortable() {
      return isFinishing();
   }

   /** The card application picked on the reader's list goes to the card screen's sale. */
   public void onAidSelected(InputOptions.CancelInput aid) {
      ((ConfirmationView) presenters.get(getTopFragment(getSupportFragmentManager()))).showReceipt(aid);
   }

   public void onMessage(String message) {
      showProgress(message);
   }
}
