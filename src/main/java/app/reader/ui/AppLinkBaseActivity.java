package app.reader.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.allavik.player.android.threex.R;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.common.util.CommonUtils;
import app.data.types.JsonResponses;
import app.device.ResourceUtils;
import app.device.UsbReaderHelper;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.roam.model.ReaderDevice;
import app.roam.types.DisplayMessage;
import app.roam.types.ReaderConnectionState;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.settings.peripherals.ManageReadersFragment;
import app.device.SharedExecutor;
import app.firsttimesetup.SessionManager;
import payment.callback.DialogCallback;
import app.roam.types.CallbackType;
import app.roam.types.ServerRequest;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;

public abstract class AppLinkBaseActivity extends BaseReaderActivity {

   public JSONArray applinkJson = new JSONArray();

   public Intent buildResultIntent(int resultCode) {
      this.hideProgress();
      Intent intent = new Intent();
      String response = JsonResponses.wrapTransactions(this.applinkJson);
      // Branches on the ordinal, so reordering the CallbackType constants changes which branch
      // runs.
      switch(this.getTransaction().getDeeplinkBehavior().primary.ordinal()) {
      case 1:
         // -1 is Activity.RESULT_OK; only other result codes trigger the post here.
         if (resultCode != -1) {
            this.postResponseToCallbackUrl();
         }
         break;
      case 2:
         String url = this.getTransaction().getDeeplinkCallbackUrl().primaryText;
         if (url != null) {
            if (response == null) {
               response = "";
            }

            // The response goes into the query as Base64 (flag 0, DEFAULT) of its platform-default
            // bytes. A null response becomes "", giving "?TransactionResponse=" with an empty
            // value. A null url is still put as the extra.
            url = url.concat("?TransactionResponse=").concat(Base64.encodeToString(response.getBytes(), 0));
         }

         intent.putExtra("INTENTEXTRA_APPLINKRESPONSEURI", url);
         break;
      case 3:
         intent.putExtra("INTENTEXTRA_APPLINKRESPONSEJSON", response);
         break;
      default:
         break;
      }

      // Clears the session only after the response JSON has been read from applinkJson.
      SessionManager.getInstance().clearSession();
      return intent;
   }

   public void postResponseToCallbackUrl() {
      TerminalConfig config = this.getTransaction();
      String callbackUrl = config.getDeeplinkCallbackUrl().primaryText;
      String callbackKey = config.getDeeplinkCallbackUrl().secondaryText;
      if (config.getDeeplinkBehavior().primary == CallbackType.PostCallbackUrl && !TextUtils.isEmpty(callbackUrl) && !TextUtils.isEmpty(callbackKey)) {
         this.showProgress(this.getString(R.string.applink_progress_postresponsetocallbackurl));
         // The callback is registered before the post is queued on the executor, so a fast reply
         // still finds it.
         this.getRequestManager().registerEventHandler(ServerRequest.PostDataForAppLink, new DialogCallback() {
            @Override
            public void onResponse(Map result) {
               // The post answers on the executor's thread; its outcome is shown on the main thread.
               AppLinkBaseActivity.this.runOnUiThread(() -> onPosted(result));
            }

            public void onPosted(Map result) {
               AppLinkBaseActivity.this.hideProgress();
               // A missing DF39 entry reads as null and also counts as a failure.
               if (!"0000".equals(result.get("DF39"))) {
                  AppLinkBaseActivity activity = AppLinkBaseActivity.this;
                  activity.showDialog(activity.getString(R.string.applink_dialog_postcallbackfail_title), AppLinkBaseActivity.this.getString(R.string.applink_dialog_postcallbackfail_message), AppLinkBaseActivity.this.getString(R.string.applink_dialog_postcallbackfail_button), null, false, "DIALOG_APPLINK_TRANSACTION_CALLBACKURL_POST_FAIL");
               } else {
                  AppLinkBaseActivity.this.onResponseComplete();
               }

            }
         });
         String response = JsonResponses.wrapTransactions(this.applinkJson);
         SharedExecutor.instance.executor.execute(() -> {
            this.getRequestManager().postTransactionData(callbackUrl, callbackKey, response);
         });
      } else {
         // A missing URL or key, or any other callback type, skips the post and completes at once.
         this.onResponseComplete();
      }
   }

   public void finishWithResult(int resultCode) {
      // Always reports RESULT_OK (-1); resultCode only steers what buildResultIntent puts in the
      // intent.
      this.setResult(-1, this.buildResultIntent(resultCode));
      this.finish();
   }

   public abstract void onResponseComplete();

   ///////////////////////////////////////////////////////////////////////////
   // What the screens ask of their host (BaseFragment.ScreenHost), as the home answers it
   ///////////////////////////////////////////////////////////////////////////

   public DecimalFormat getAmountFormat() {
      return CurrencyUtils.formatterFor(getTransaction());
   }

   public String formatAmount(BigDecimal amount) {
      return getAmountFormat().format(amount);
   }

   public String formatAmountWithCurrency(BigDecimal amount, String currency) {
      return formatAmount(amount);
   }

   public int getScale() {
      return getSale().scale;
   }

   /** The rounding mode that goes with getScale. */
   public int getRetryCount() {
      return getSale().roundingMode;
   }

   /** Minutes without a touch before the session ends. */
   public int getRetryLimit() {
      return getTransaction().getSessionTimeout().value;
   }

   public void setStatusText(String text) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setSubtitle(text);
      }
   }

   public void showMessage2(String message) {
      actionBarTitle = message;
      restoreActionBar();
   }

   /** The tender screens' own requests; their screens bring them. */
   public void sendRequest(DisplayMessage message, String value) {
   }

   public void onRetry() {
   }

   /** Alert 136: the location is required and it is off. */
   public void setRetryCount(int alertId) {
      if (alertId == 136) {
         showDialog(getString(R.string.paymentinput_alert_gpsisoff_title), getString(R.string.paymentinput_alert_gpsisoff_message),
               getString(R.string.common_button_ok), null, true, "DIALOG_GPS_IS_OFF");
      }
   }

   /** A failed reply: its result code (DF39) picks the dialog; an invalid session ends it. */
   public void handleResponse(Map<String, String> response) {
      if (CommonUtils.isDf39Zero(response) && response.get("DF5C") == null) {
         return;
      }
      String code = response == null ? null : response.get("DF39");
      onReaderError(code, "2100".equals(code) || "2001".equals(code) ? "DIALOG_INVALID_SESSION" : "general_error");
   }

   /** The message that tells why a payment was declined, from its response code. */
   public String getDeclineMessage(String responseCode) {
      return ResourceUtils.getResponseCodeMessage(this, responseCode);
   }

   public void showOfflineNotice() {
      showDialog(null, getString(R.string.notavailableoffline_alert_message), getString(R.string.common_button_ok), null, true,
            "DIALOG_NOT_AVAILABLE_OFFLINE");
   }

   /** No session is ended from here: the calling app gets its answer. */
   public void resetSession() {
      onLogoutRequested();
   }

   public void notifyReaderState(ReaderDevice reader, boolean connected) {
      setConnectionState(connected ? ReaderConnectionState.Connected : ReaderConnectionState.Unavailable);
   }

   ///////////////////////////////////////////////////////////////////////////
   // The reader screens and their pairing dialogs, as on the home's settings; showReaderScreen
   // places a reader screen
   ///////////////////////////////////////////////////////////////////////////

   public abstract void showReaderScreen(Fragment screen);

   /** The reader list's switch to the ways of connecting a new reader. */
   public void showEmptyState() {
      showReaderScreen(new ConnectNewReaderFragment());
   }

   /** The reader list's new connection button. */
   public void hideLoading() {
      showEmptyState();
   }

   /** The switch back to the reader list. */
   public void onEmpty() {
      showReaderScreen(new ManageReadersFragment());
   }

   public void showLoading() {
      refreshReaderState();
   }

   public void showConnecting() {
      refreshReaderState();
   }

   public void showConnected() {
      setConnectionState(ReaderConnectionState.Connecting);
   }

   public void clearReaders() {
      setConnectionState(ReaderConnectionState.Connecting);
   }

   public void showReaderName(String readerName) {
      setStatusText(readerName);
   }

   public void onStateChanged(ReaderConnectionState state) {
      setConnectionState(state);
   }

   /** A pairing ended: the given screen, the reader list, shows (ConnectNewReaderFragment's openFragment). */
   public void openFragment(Class screen) {
      showSettingsScreen(screen);
   }

   public void showSettingsScreen(Class screen) {
      try {
         showReaderScreen((Fragment) screen.newInstance());
      } catch (Exception e) {
         Logger.logException("AppLinkBaseActivity", e);
      }
   }

   public void onSuccess() {
      refreshReaderState();
   }

   public void onWarningHidden() {
   }

   public void onRequestPermission() {
      refreshReaderState();
   }

   public void onStartScan() {
      navigator.enterPairingDiscovery();
   }

   public void onStopRequested() {
      navigator.exitPairingDiscovery();
   }

   public void onReleaseRequested() {
      navigator.exitPairingDiscovery();
   }

   /** A reader is in the audio jack and the microphone may be used: it connects, and the reader list shows. */
   public void onReaderConfirmed() {
      CommonUtils.initReader(getReaderManager(), navigator, this);
      onEmpty();
   }

   /** A USB reader was attached: it connects, and the reader list shows. */
   public void onUsbRetry() {
      UsbReaderHelper.INSTANCE.connect(this, navigator);
      onEmpty();
   }

   public void onPairingCancelled() {
   }

   public void showError() {
      showDialog(getString(R.string.readers_pairing_failed_title), getString(R.string.readers_pairing_failed_message),
            getString(R.string.common_button_ok), null, true, "DIALOG_READER_PAIRING_FAILED");
   }

   public void onRestartRequested() {
      showProgress(getString(R.string.settings_bluetoothreaders_progress_pairing));
   }

   /** A reader that pairs with a passkey or lights is forgotten in the Bluetooth settings too. */
   public void resetPairing() {
      showDialog(getString(R.string.readers_forget_title), getString(R.string.readers_forget_message),
            getString(R.string.readers_forget_button_positive), getString(R.string.readers_forget_button_negative), true,
            "DIALOG_PERIPHERAL_BLUETOOTH_FORGET");
   }
}
