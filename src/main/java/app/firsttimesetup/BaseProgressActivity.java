/*
 * Provides a base activity that owns one progress dialog, handles logout and reads components from
 * the application's SDK object. showProgress builds the dialog only while the activity is started
 * and not finishing. onSaveInstanceState saves the dialog's message, detail and percent and then
 * hides it; onCreate reads them back and onResume reshows them once. While resumed, LogoutCallback
 * is registered for the Logout request. Both it and logout() clear the session on a background
 * task, then either restart the login screen or call onLogoutFinished.
 */
package app.firsttimesetup;

import static app.money.imaging.Logger.LogLevel.DEBUG;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.application.MainApplication;
import com.allavik.roampayx.library.ui.login.LoginActivity;

import androidx.appcompat.app.AppCompatActivity;

import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.payment.CardReader;
import app.payment.DeviceConfig;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import payment.callback.DialogCallback;
import app.terminal.config.TerminalConfig;
import app.money.imaging.Logger;
import app.settings.flags.OrderCalculator;
import app.roam.types.ServerRequest;
import app.main.PaymentApplication;
import app.device.AnalyticsTracker;
import app.reader.ui.AppProgressDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Map;

public abstract class BaseProgressActivity extends AppCompatActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the progress dialog state and the
     * orientation-change flags for onCreate to read back.
     */
    private static final String SAVEKEY_RESTORE_PROGRESS_MESSAGE = "SAVEKEY_RESTORE_PROGRESS_MESSAGE";
    private static final String SAVEKEY_RESTORE_PROGRESS_DETAIL = "SAVEKEY_RESTORE_PROGRESS_DETAIL";
    private static final String SAVEKEY_RESTORE_PROGRESS_PERCENT = "SAVEKEY_RESTORE_PROGRESS_PERCENT";
    private static final String SAVEKEY_RESUMED_ON_ORIENTATION_CHANGE = "SAVEKEY_RESUMED_ON_ORIENTATION_CHANGE";
    private static final String SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE = "SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE";

    /**
     * Registered with the user session for the Logout request on every onResume and removed again
     * in onPause.
     */
    public final LogoutCallback logoutCallback = new LogoutCallback();
    public AppProgressDialog progressDialog;
    /**
     * Progress state waiting for onResume to reshow. A null message means nothing to restore; a
     * null detail with a message selects the spinner instead of the bar.
     */
    public String progressMessage;
    public String progressDetail;
    public double progressPercent;
    /**
     * Set in onStart and cleared in onStop; showProgress creates and shows the dialog only while
     * this is true.
     */
    public boolean started;
    public boolean recreated;
    public boolean resumedOnOrientationChange;
    public boolean recreatedOnOrientationChange;

    public boolean isActive2() {
        return started && !isFinishing();
    }


    /**
     * Runs on the main thread once logout() has cleared the session; the argument is the forced
     * value given to logout().
     */
    public abstract void onLogoutFinished(boolean fromSession);


    public final boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }


    /**
     * Calls disconnectPrinter on the card reader component, shows the generic spinner, then clears
     * the session on a background task; the forced flag travels through the task unchanged to
     * onLogoutFinished.
     */
    public void logout(final boolean forced) {
        getPreferences().disconnectPrinter();
        showProgress(getString(R.string.common_progress_generic));
        new AsyncTask<Boolean, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Boolean... params) {
                // Session clearing shuts down the SDK, so it stays off the main thread; analytics
                // is then re-initialised with the application context.
                SessionManager.getInstance().clearSession();
                AnalyticsTracker.INSTANCE.init(getApplicationContext());
                return params[0];
            }


            @Override
            @SuppressLint("InlinedApi")
            protected void onPostExecute(Boolean result) {
                hideProgress();
                onLogoutFinished(result);
            }


            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.common_progress_generic));
            }

        }.execute(forced);
    }


    public void lockOrientationIfNeeded() {
        if (getResources().getBoolean(R.bool.prevent_landscape_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Requires a support action bar. The subtitle is cleared so a new title never keeps a subtitle
     * that was set for an earlier one.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(null);
    }


    /**
     * Routes resource-id titles through setActionBarTitle so they also clear the subtitle.
     */
    @Override
    public void setTitle(int stringResId) {
        setActionBarTitle(getString(stringResId));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is locked on a fresh start, and on a restore unless the saved state has
        // DONT_FORCE_ORIENTATION set true; the request is made before super.onCreate.
        boolean applyOrientationRestrictions = savedInstanceState == null || !savedInstanceState.getBoolean("DONT_FORCE_ORIENTATION");

        if (applyOrientationRestrictions) {
            lockOrientationIfNeeded();
        }

        super.onCreate(savedInstanceState);

        // Both orientation flags default to false when there is no saved state.
        recreated = CommonUtils.readBoolean(savedInstanceState, SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE, false);

        resumedOnOrientationChange = CommonUtils.readBoolean(savedInstanceState, SAVEKEY_RESUMED_ON_ORIENTATION_CHANGE, false);

        // With no saved state these become null, null and 0, which leaves onResume nothing to
        // reshow.
        progressMessage = savedInstanceState == null ? null : savedInstanceState.getString(SAVEKEY_RESTORE_PROGRESS_MESSAGE);
        progressDetail = savedInstanceState == null ? null : savedInstanceState.getString(SAVEKEY_RESTORE_PROGRESS_DETAIL);
        progressPercent = savedInstanceState == null ? 0 : savedInstanceState.getDouble(SAVEKEY_RESTORE_PROGRESS_PERCENT);
    }

    /**
     * These accessors read the application's SDK object on every call rather than caching it, so
     * they follow whichever SDK instance is current.
     */
    public DeviceConfig getTracker(){
        return PaymentApplication.instance.sdk.deviceConfig;
    }

    public CardReader getPreferences() { return PaymentApplication.instance.sdk.cardReader; }

    public TransactionProcessor getNetwork(){
        return PaymentApplication.instance.sdk.transactionProcessor;
    }

    public app.payment.SessionManager getUserSession() {
        return PaymentApplication.instance.sdk.userSession;
    }

    public TerminalConfig getTransaction() {
        return PaymentApplication.instance.sdk.userSession.getMerchantConfig();
    }

    public TransactionManager2 getCache(){
        return PaymentApplication.instance.sdk.transactionManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserSession().registerEventHandler(ServerRequest.Logout, logoutCallback);
        // Reshows saved progress: a null detail means a spinner was saved, otherwise a bar with
        // its percent. progressMessage is cleared afterwards so a later resume does not reshow it.
        if (progressMessage != null) {
            if (progressDetail == null) {
                Logger.log("ProgressDlg", "onResume show progress spinner [" + progressDetail + "]", DEBUG);
                showProgress(progressMessage);
            } else {
                Logger.log("ProgressDlg", "onResume show progress bar [" + progressMessage + " " + progressDetail + " " + progressPercent + "]", DEBUG);
                showProgress(progressMessage, progressPercent, progressDetail);
            }
            progressMessage = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        getUserSession().unregisterEventHandler(ServerRequest.Logout);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // True only when the pending configuration change includes orientation; a save for any
        // other reason, such as moving to the background, sets both flags false.
        recreatedOnOrientationChange = (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
        resumedOnOrientationChange = recreatedOnOrientationChange;

        outState.putBoolean(SAVEKEY_RESUMED_ON_ORIENTATION_CHANGE, resumedOnOrientationChange);
        outState.putBoolean(SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE, recreatedOnOrientationChange);

        Logger.log("ProgressDlg", "onSaveInstanceState::orientation change: " + recreatedOnOrientationChange, DEBUG);
        Logger.log("ProgressDlg", "onSaveInstanceState::have progress dialog: " + (progressDialog != null), DEBUG);

        Logger.log("ProgressDlg", "onSaveInstanceState::save progress dlg state", DEBUG);

        // With a dialog, the message is always saved, the detail only for a bar, and the bar's
        // integer progress; without one, null, null and 0 are saved.
        outState.putString(SAVEKEY_RESTORE_PROGRESS_MESSAGE, progressDialog == null ? null : progressDialog.getMessage());
        outState.putString(SAVEKEY_RESTORE_PROGRESS_DETAIL, progressDialog == null || !progressDialog.determinate ? null : progressDialog.progressDetails.getText().toString());
        outState.putDouble(SAVEKEY_RESTORE_PROGRESS_PERCENT, progressDialog == null ? 0 : progressDialog.progressBar.getProgress());

        // For a bar dialog the values are also kept in fields, so onResume can reshow it if this
        // same instance resumes without being recreated.
        if (progressDialog != null && progressDialog.determinate) {
            progressMessage = progressDialog.getMessage();
            progressDetail = progressDialog.determinate ? progressDialog.progressDetails.getText().toString() : null;
            progressPercent = progressDialog.progressBar.getProgress();
        }

        // The dialog is dismissed once its state is saved; onResume rebuilds it from the saved
        // values.
        hideProgress();
    }


    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    public void showProgress(String message) {
        showProgress(message, Double.MAX_VALUE, null);
    }

    /**
     * A dialog's style is fixed when it is created: a percent below Double.MAX_VALUE builds a bar
     * and MAX_VALUE builds a spinner. Asking for the other style while one is showing only logs an
     * error and updates the existing dialog, so hideProgress must run first to switch styles.
     */
    public void showProgress(String message, double percent, String detail) {
        if (percent < Double.MAX_VALUE) {
            Logger.log("ProgressDlg", "showProgress::" + message + " " + percent + "% " + detail, DEBUG);
        } else {
            Logger.log("ProgressDlg", "showProgress::" + message, DEBUG);
        }

        try {
            // On a stopped or finishing activity nothing is shown and the request is only logged.
            if (started && !isFinishing()) {
                if (!isProgressShowing()) {
                    boolean progressBarStyle = percent < Double.MAX_VALUE;
                    progressDialog = new AppProgressDialog(this, progressBarStyle);
                    progressDialog.setCancelable(false);
                } else if ((progressDialog.determinate && percent == Double.MAX_VALUE) || (!progressDialog.determinate && percent != Double.MAX_VALUE)) {
                    Logger.log("ProgressDlg", "Must dismiss progress before changing type", Logger.LogLevel.ERROR);
                }

                // The message goes to the view that matches the existing dialog's style, not the
                // requested one.
                TextView messageView = progressDialog.determinate ? progressDialog.determinateMessage : progressDialog.indeterminateMessage;
                messageView.setText(message);

                if (percent < Double.MAX_VALUE) {
                    // Clamped to 0..100 and rounded, e.g. 42.6 shows 43, -5 shows 0 and 130 shows
                    // 100.
                    progressDialog.progressBar.setProgress(percent < 0 ? 0 : (percent > 100 ? 100 : (int)Math.round(percent)));
                    progressDialog.progressDetails.setText(detail);
                }

                if (!isProgressShowing()) {
                    progressDialog.show();
                }
            } else {
                Logger.log("ProgressDialog", "showProgress::Cannot show ProgressDialog", DEBUG);
            }
        } catch (Exception ex) {
            Logger.logException("ProgressDlg", ex);
        }
    }

    /**
     * Does nothing when no dialog is showing. A successful dismiss drops the reference so the next
     * showProgress builds a fresh dialog of the requested style; if dismiss throws, the reference
     * is kept.
     */
    public void hideProgress() {
        Logger.log("ProgressDlg", "dismissProgress", DEBUG);
        if (isProgressShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
                Logger.logException("ProgressDlg", ex);
            }
        }
    }

    /**
     * Replaces the calculation order with the one from resources, keeping the settings of the previous calculator.
     */
    public void applyCalculationOrder(TerminalConfig sdkConfig){
        // An empty resource array keeps the current calculator.
        String[] order = getResources().getStringArray(R.array.calculation_order);
        if(order.length > 0){
            // Read before the put replaces it, because its start and end indexes are copied onto
            // the new calculator.
            OrderCalculator previousFee = sdkConfig.getCalculationLogic();
            sdkConfig.configs.put(TerminalConfig.ConfigKey.CALCULATION_LOGIC, new OrderCalculator(order));
            OrderCalculator currentFee = sdkConfig.getCalculationLogic();
            currentFee.endIndex = previousFee.endIndex;
            currentFee.startIndex = previousFee.startIndex;
        }
    }

    /**
     * Runs only after an online login: migrates preferences for the stored username, saves under
     * it whether the merchant's device config is enabled, and logs what isOfflineAllowed then
     * reports.
     */
    public void storeOfflineLoginState() {
        if (!getUserSession().offlineLogin) {
            String username = PairedDeviceStore.getString2("username", "");
            boolean deviceAllwoed = getTransaction().deviceConfig.enabled;
            CommonUtils.migratePreferences(username);
            CommonUtils.putBooleanPref(username, "OFFLINE_LOGIN_AND_STORE_AND_FORWARD_ALLOWED", deviceAllwoed);
            Logger.log(PaymentApplication.instance.appName, "isOfflineLoginAndStoreAndForwardAllowed: " + CommonUtils.isOfflineAllowed(username), DEBUG);
        }
    }


    /**
     * Handles the logout response: clears the session and returns to the login screen.
     */
    public class LogoutCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> result) {
            // Only the exact string "1" counts as expired; a missing key gives false.
            boolean sessionExpired = "1".equals(result.get("SessionExpired"));
            new AsyncTask<Boolean, Object, Boolean>() {

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    // Clearing the session shuts down the SDK, so it runs off the main thread;
                    // analytics is enabled when either resource flag is true and is then
                    // re-initialised.
                    SessionManager.getInstance().clearSession();
                    MainApplication previous = (MainApplication) PaymentApplication.instance;
                    boolean analyticsInRelease = getResources().getBoolean(R.bool.enable_analytics_in_release);
                    AnalyticsTracker.INSTANCE.setEnabled(getResources().getBoolean(R.bool.enable_analytics_for_all_build_types) || analyticsInRelease);
                    AnalyticsTracker.INSTANCE.init(getApplicationContext());
                    return params[0];
                }


                @Override
                @SuppressLint("InlinedApi")
                protected void onPostExecute(Boolean result) {
                    hideProgress();
                    // NEW_TASK with CLEAR_TASK leaves the login screen as the only activity in a
                    // fresh task, so back cannot return to screens from the ended session.
                    Intent intent = new Intent(BaseProgressActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (result) {
                        intent.putExtra("session_expired", true);
                    }
                    intent.putExtra("INTENTEXTRA_DONT_ANIMATE", true);
                    // A logout action is broadcast only within this process through
                    // LocalBroadcastManager, before the login screen starts and this activity
                    // finishes.
                    Intent intent1 = new Intent();
                    intent1.setAction("com.valnetia.intent.BROADCAST_ACTION_LOGOUT");

                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BaseProgressActivity.this).sendBroadcast(intent1);
                    startActivity(intent);
                    finish();
                }

            }.execute(sessionExpired);

        }
    }
}
