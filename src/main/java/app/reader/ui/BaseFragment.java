/*
 * Gives fragments one path for swapping screens, showing modal messages and keeping the screen on.
 * They reach the payment core through PaymentApplication.instance.sdk instead of holding
 * references to it. Subclasses supply getScreenTitle, and onResume reports each resume to a host
 * that implements FragmentResumeListener. The nested ScreenHost and FragmentCallbacks interfaces
 * list what a screen may ask of the activity hosting it.
 */
package app.reader.ui;

import android.view.WindowManager;
import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.main.PaymentApplication;
import app.payment.CardReader;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.roam.model.ReaderDevice;
import app.roam.types.DisplayMessage;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Base for app fragments: helpers for fragment transactions and dialogs, plus shared services read
 * from the application's payment core on every call.
 */
public abstract class BaseFragment extends Fragment {

   /**
    * Replaces whatever is in containerId on the activity's fragment manager, so the change reaches
    * beyond this fragment. Animations apply only when both ids are zero or more; showFragment
    * passes -1, -1 to skip them, and the pop animations are always 0. The back-stack entry is
    * named after the fragment's class. commit() runs the change later on the main thread, not at
    * once.
    */
   public void showFragmentWithAnimation(int containerId, Fragment fragment, boolean addToBackStack, int enterAnim, int exitAnim) {
      String name = fragment.getClass().getName();
      FragmentManager manager = this.getActivity().getSupportFragmentManager();
      FragmentTransaction transaction = manager.beginTransaction();
      if (enterAnim >= 0 && exitAnim >= 0) {
         transaction.setCustomAnimations(enterAnim, exitAnim, 0, 0);
      }

      transaction.replace(containerId, fragment, null);
      if (addToBackStack) {
         transaction.addToBackStack(name);
      }

      transaction.commit();
   }

   /**
    * Like showFragment, but it uses this fragment's child manager, so containerId must lie in this
    * fragment's own view. It never animates.
    */
   public void showChildFragment(int containerId, Fragment fragment, boolean addToBackStack) {
      String name = fragment.getClass().getName();
      FragmentManager manager = this.getChildFragmentManager();
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.replace(containerId, fragment, null);
      if (addToBackStack) {
         transaction.addToBackStack(name);
      }

      transaction.commit();
   }

   /**
    * Each getter returns exactly the sdk field it reads; for example, getMerchantInfo gives the
    * transactionManager.
    */
   public DeviceConfig getAppConfig() {
      return PaymentApplication.instance.sdk.deviceConfig;
   }

   public CardReader getDeviceInfo() {
      return PaymentApplication.instance.sdk.cardReader;
   }

   public TransactionManager2 getMerchantInfo() {
      return PaymentApplication.instance.sdk.transactionManager;
   }

   public PaymentApplication getPaymentApplication() {
      return PaymentApplication.instance;
   }

   public TransactionProcessor getPaymentConfig() {
      return PaymentApplication.instance.sdk.transactionProcessor;
   }

   public SessionManager getReaderSettings() {
      return PaymentApplication.instance.sdk.userSession;
   }

   /**
    * Goes through userSession on every call, so it reflects whatever merchant config the session
    * holds at that moment.
    */
   public TerminalConfig getCurrentTransaction() {
      return PaymentApplication.instance.sdk.userSession.getMerchantConfig();
   }

   public abstract String getScreenTitle(Context context);

   /**
    * Acts on the host activity's window, so the flag outlasts this fragment unless it is cleared.
    * getActivity() must be non-null here.
    */
   public void setKeepScreenOn(boolean keepOn) {
      if (keepOn) {
         this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
         this.getActivity().getWindow().clearFlags(128);
      }

   }

   /**
    * Builds a one-button dialog that neither the back key nor an outside touch can cancel. It is
    * shown on the activity's manager under the given tag.
    */
   public void showMessageDialog(String title, String message, String tag) {
      AlertDialogRequest request = new AlertDialogRequest(title, message, tag);
      request.positiveText = this.getString(R.string.common_button_ok);
      request.cancelableBack = false;
      request.cancelableTouch = false;
      request.useTransaction = false;
      request.show(this.getActivity().getSupportFragmentManager());
   }

   public boolean shouldHideToolbar() {
      return false;
   }

   /**
    * Does nothing once detached, when getActivity() is null.
    */
   public void hideKeyboard() {
      Activity activity = this.getActivity();
      if (activity != null) {
         CommonUtils.hideKeyboard(activity, activity.getCurrentFocus());
      }

   }

   /**
    * True only when the fragment is attached and bit 128 is set in the activity's
    * changing-configuration mask. A detached fragment reports false.
    */
   public boolean isConfigChangeInProgress() {
      boolean changing;
      if (this.getActivity() != null && (this.getActivity().getChangingConfigurations() & 128) == 128) {
         changing = true;
      } else {
         changing = false;
      }

      return changing;
   }

   /**
    * Only a host that implements FragmentResumeListener is told which fragment resumed; other
    * hosts get no notice.
    */
   @Override
   public void onResume() {
      super.onResume();
      if (this.getActivity() instanceof FragmentResumeListener) {
         ((FragmentResumeListener)this.getActivity()).onFragmentResumed(this);
      }

   }

   public void showFragment(int containerId, Fragment fragment, boolean addToBackStack) {
      this.showFragmentWithAnimation(containerId, fragment, addToBackStack, -1, -1);
   }

   /**
    * 2100 or 2001 gives DIALOG_INVALID_SESSION. Any other code, null included, gives
    * general_error.
    */
   public String mapErrorToDialogKey(String errorCode) {
      return !"2100".equals(errorCode) && !"2001".equals(errorCode) ? "general_error" : "DIALOG_INVALID_SESSION";
   }

   /**
    * Three members: building a dialog fragment for a BitmapCallback, handling back presses, and
    * reporting screen changes with a BitmapCallback.
    */
   public interface  FragmentCallbacks {

      BaseDialogFragment createFragment(BaseReaderActivity.BitmapCallback callback);

      void onBackPressed();

      void onScreenChanged(BaseReaderActivity.BitmapCallback callback);
   }

   /**
    * What a screen asks of its host. AppLinkBaseActivity answers getScale, getRetryCount,
    * setStatusText, onRetry and hideLoading, among others.
    */
   public interface ScreenHost {

      void onUserInteraction();

      boolean isOffline();

      void onRetry();

      void setStatusText(String text);

      void sendRequest(DisplayMessage message, String value);

      boolean isPaymentInProgress();

      SessionState getScreenState();

      String formatAmount(BigDecimal amount);

      int getRetryCount();

      /** Decimal places of the sale's amounts; getRetryCount is the rounding mode that goes with it. */
      int getScale();

      void showMessage2(String message);

      void setRetryCount(int count);

      DecimalFormat getAmountFormat();

      void showDialog(String title, String message, String positiveText, String negativeText, boolean cancelable, String tag);

      void hideProgress();

      String getSessionId();

      String formatAmountWithCurrency(BigDecimal amount, String currency);

      int getRetryLimit();

      void handleResponse(Map<String, String> response);

      void hideLoading();

      void onReaderPaired(ReaderDevice reader);

      TerminalConfig getTransaction();

      String getLanguage();

      void showProgress(String message);

      BluetoothReaderState getNavigator();

      void notifyReaderState(ReaderDevice reader, boolean connected);

      PaymentTransaction getReaderConnection();

      void resetSession();

      /** Tells the user that the action needs a connection and the session is offline. */
      void showOfflineNotice();
   }
}
