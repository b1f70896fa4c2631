package app.reader.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.allavik.player.android.threex.R;

import app.data.types.JsonResponses;
import app.device.SharedExecutor;
import app.firsttimesetup.SessionManager;
import payment.callback.DialogCallback;
import app.roam.types.CallbackType;
import app.roam.types.ServerRequest;
import app.terminal.config.TerminalConfig;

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
      switch(this.getTransaction().getAppLinkSettings().callbackType.ordinal()) {
      case 1:
         // -1 is Activity.RESULT_OK; only other result codes trigger the post here.
         if (resultCode != -1) {
            this.postResponseToCallbackUrl();
         }
         break;
      case 2:
         String url = this.getTransaction().getCallbackSettings().callbackUrl;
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
      String callbackUrl = config.getCallbackSettings().callbackUrl;
      String callbackKey = config.getCallbackSettings().callbackKey;
      if (config.getAppLinkSettings().callbackType == CallbackType.PostCallbackUrl && !TextUtils.isEmpty(callbackUrl) && !TextUtils.isEmpty(callbackKey)) {
         this.showProgress(this.getString(R.string.applink_progress_postresponsetocallbackurl));
         // The callback is registered before the post is queued on the executor, so a fast reply
         // still finds it.
         this.getRequestManager().registerEventHandler(ServerRequest.PostDataForAppLink, new DialogCallback() {
            @Override
            public void onResponse(Map result) {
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
}
