package app.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
         if (resultCode != Activity.RESULT_OK) {
            this.postResponseToCallbackUrl();
         }
         break;
      case 2:
         String url = this.getTransaction().getDeeplinkCallbackUrl().primaryText;
         if (url != null) {
            if (response == null) {
               response = "";
            }

            // The response goes into the query as unwrapped Base64 (NO_WRAP), percent-encoded, of its
            // platform-default bytes. A null response becomes "", giving "?TransactionResponse=" with an empty
            // value. A null url is still put as the extra.
            url = url.concat("?TransactionResponse=").concat(Uri.encode(Base64.encodeToString(response.getBytes(), Base64.NO_WRAP)));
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
      this.setResult(Activity.RESULT_OK, this.buildResultIntent(resultCode));
      this.finish();
   }

   public abstract void onResponseComplete();

   ///////////////////////////////////////////////////////////////////////////
   // What the screens ask of their host (BaseFragment.ScreenHost), as the home answers it
   ///////////////////////////////////////////////////////////////////////////

   public int getScale() {
      return getSale().scale;
   }

   /** The rounding mode that goes with getScale. */
   public int getRetryCount() {
      return getSale().roundingMode;
   }

   public void setStatusText(String text) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setSubtitle(text);
      }
   }

   public void onRetry() {
   }

   /** The message that tells why a payment was declined, from its response code. */
   public String getDeclineMessage(String responseCode) {
      return ResourceUtils.getResponseCodeMessage(this, responseCode);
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

}
