/*
 * Drives the login screen of a payment app: it builds the username and password form, animates the
 * logo into place, and routes a login tap to a normal, demo-user or offline login. Server replies
 * come back through four callback objects that onResume registers with the reader settings by
 * request type and onPause unregisters; createDemoUser and initiateLogin may replace and
 * re-register them just before sending. Before a user's first normal login, a stored per-user
 * database is probed for 4x offline transactions. If any exist, a dialog, a background upload
 * service and a broadcast receiver carry the flow until the user can log in. Flags for demo mode,
 * database normalization, logo animation and upload progress survive recreation through the
 * saved-state bundle.
 */
package app.firsttimesetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.login.Upload4xOfflineTransactionsIntentService;
import com.allavik.roampayx.library.views.ClearableEditText;

import app.payment.RouterCallback;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.roam.types.DisplayMessage;
import app.main.PaymentApplication;
import app.data.types.DemoUrl;
import app.device.AnalyticsTracker;
import app.device.ShownEventBus;
import app.device.ResourceUtils;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.history.dialog.base.AlertDialogRequest;
import app.money.imaging.Logger.LogLevel;
import app.recovery.RecoveryManager;
import app.recovery.db.ApiConfig;
import app.recovery.db.DatabaseNames;
import app.payment2.UserGateway;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import device.util.DeviceUtils;
import payment.callback.DialogCallback;
import util.text.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static app.money.imaging.Logger.debugMap;
import static app.money.imaging.Logger.debugWithTag;
import static app.money.imaging.Logger.logException;

/**
 * The host activity must implement LoginFragmentListener, and onAttach fails otherwise. The
 * fragment handles its own buttons through onClick, and watches both text fields as a TextWatcher
 * so the login button tracks whether both are filled.
 */
public final class LoginFragment extends BaseFragment implements
                                                      View.OnClickListener,
                                                      TextWatcher {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each one holds the
     * boolean field of the same meaning.
     */
    private static final String SAVEKEY_ANIMATION_ENDED = "SAVEKEY_ANIMATION_ENDED";
    private static final String SAVEKEY_UPLOADING_4X_OFFLINE_TRANSACTIONS = "SAVEKEY_UPLOADING_4X_OFFLINE_TRANSACTIONS";
    private static final String SAVEKEY_DATABASE_NORMALIZED = "SAVEKEY_DATABASE_NORMALIZED";

    private static final String SAVEKEY_IN_DEMO_MODE = "SAVEKEY_IN_DEMO_MODE";

    /**
     * Alert codes accepted by showLoginAlert; any other value shows nothing. The numbers serve
     * only as switch keys.
     */
    private static final int ALERT_SESSION_EXPIRED = 101;
    private static final int ALERT_BOARDING_FAILED = 107;
    private static final int ALERT_CONNECTION_REQUIRED = 116;
    private static final int ALERT_PASSWORD_RESET = 121;

    private ClearableEditText usernameField;
    private ClearableEditText passwordField;
    private Button loginButton;
    private ImageView logoImage;
    public String username;
    private String hostUrl;
    private boolean useSsl;
    private DemoUrl environment;
    /**
     * Fade-in reused for the login form after the logo slide ends; onStop detaches its listener.
     */
    private final AlphaAnimation logoAnimation = new AlphaAnimation(0f, 1f);
    private TranslateAnimation logoTranslateAnimation;
    private View loginForm;
    /**
     * Vertical pixel distance the logo slides, computed in onCreateView from screen height and
     * layout weights.
     */
    private int logoOffset = 0;
    /**
     * Replaced by initiateLogin before every login request, so the registered Login handler is
     * always the newest instance.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private LoginResponseHandler loginHandler;
    private DemoBoardingHandler demoBoardingHandler;
    private OfflineCheckHandler offlineCheckHandler;
    private LoginFragmentListener listener;
    /**
     * Set by createDemoUser and cleared by the non-demo branches of attemptLogin. It is passed on
     * to onLoginSucceeded and decides whether analytics are logged.
     */
    private boolean inDemoMode;
    /**
     * Taken from the MigrationHandler2Performed entry of the last login reply.
     */
    private boolean databaseNormalized;
    private boolean animationEnded;
    /**
     * True from the start of an upload until UploadReceiver handles the completion broadcast.
     * onResume uses it to restore the progress view and the receiver.
     */
    private boolean uploadingOfflineTransactions;
    @SuppressWarnings("FieldCanBeLocal")
    public ForgotPasswordCallback forgotPasswordCallback;
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private UploadDialogListener uploadDialogListener;
    /**
     * Non-null only while registered with the activity. onPause and onReceive both unregister it
     * and set it back to null, so it is not unregistered twice.
     */
    private UploadReceiver uploadReceiver;

    /**
     * Looks up a string resource named after the code, so code 2100 looks for
     * responsecode_alert_title_2100. getIdentifier returns 0 when no such resource exists, and the
     * generic failure title is used then. A null code builds the name with the text null. The
     * message comes from ResourceUtils, and the dialog uses the general_error tag.
     */
    private static void showResponseCodeError(final LoginFragment fragment, final String responseCode) {
        final int titleId = fragment.getResources()
                                    .getIdentifier("responsecode_alert_title_" + responseCode, "string", fragment.getActivity().getPackageName());
        fragment.showMessageDialog(fragment.getString(titleId == 0 ? R.string.login_alert_genericfailure_title : titleId),
                                   ResourceUtils.getResponseCodeMessage(fragment.getActivity(), responseCode), "general_error");
    }

    /**
     * Compares dotted versions part by part, using the leading digits of each part as a number.
     * Missing or non-numeric parts count as 0.
     */
    private static int compareVersions(final String a, final String b) {
        // Returns negative, zero or positive like a comparator. Example: 10.1.1 against 9.9.9
        // stops at the first part, since 10 > 9; 2.3 against 2.3.0 is equal, because the missing
        // third part reads as 0.
        final String[] pa = a.split("\\.");
        final String[] pb = b.split("\\.");
        // Loops to the longer array's length, so extra parts on either side still take part in the
        // comparison.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final int c = Long.compare(versionPart(pa, i), versionPart(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long versionPart(final String[] parts, final int i) {
        // Keeps only the leading digit run: 3b becomes 3, and beta becomes empty and thus 0. An
        // index past the end also yields empty text.
        final String digits = (i < parts.length) ? parts[i].trim().replaceAll("\\D.*", "") : "";
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
        catch (final NumberFormatException e) {
            // Reached only when the digit run is too long for a long, so such a part compares
            // above any parseable part.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Sets the uploading flag before registering the receiver, so onReceive accepts the completion
     * broadcast. It then starts the upload intent service with its start action. The flag also
     * lets onResume rebuild the progress view after recreation.
     */
    private static void startUpload4xOfflineTransactions(final LoginFragment fragment) {
        fragment.uploadingOfflineTransactions = true;
        fragment.listener.showProgress(fragment.getString(R.string.fourxofflinetransactions_progress_uploading));
        fragment.registerUploadReceiver();
        final Context activity = fragment.getActivity();
        debugWithTag(Upload4xOfflineTransactionsIntentService.TAG, "start", LogLevel.DEBUG);
        final Intent intent = new Intent(activity, Upload4xOfflineTransactionsIntentService.class);
        intent.setAction("com.allavik.roampayx.library.ui.login.action.START");
        activity.startService(intent);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        debugWithTag(TAG, "onAttach", LogLevel.DEBUG);
        try {
            // The cast is the check that the host implements the callback interface. A host that
            // does not gets a ClassCastException naming its class.
            listener = (LoginFragmentListener) context;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(StringUtils.appendObjectAndClass(context, new StringBuilder(), " must implement ", LoginFragmentListener.class));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugWithTag(TAG, "onCreate", LogLevel.DEBUG);

        // Shows the session-expired alert only once. The extra is reset to false on the activity
        // intent, and an existing dialog tagged session_expired blocks a duplicate after
        // recreation. When this branch runs, the saved demo, normalization and upload flags are
        // not restored.
        if (getActivity().getIntent().getBooleanExtra("session_expired", false) && getActivity().getSupportFragmentManager().findFragmentByTag("session_expired") == null) {
            getActivity().getIntent().putExtra("session_expired", false);
            showLoginAlert(ALERT_SESSION_EXPIRED);
        }
        else if (savedInstanceState != null) {
            uploadingOfflineTransactions = savedInstanceState.getBoolean(SAVEKEY_UPLOADING_4X_OFFLINE_TRANSACTIONS);
            inDemoMode = savedInstanceState.getBoolean(SAVEKEY_IN_DEMO_MODE);
            databaseNormalized = savedInstanceState.getBoolean(SAVEKEY_DATABASE_NORMALIZED);
        }

        // The animation flag is restored in both branches, so a recreated screen does not replay
        // the logo animation.
        if (savedInstanceState != null) {
            animationEnded = savedInstanceState.getBoolean(SAVEKEY_ANIMATION_ENDED);
        }

        // Fresh handler instances, which onResume registers with the reader settings.
        offlineCheckHandler = new OfflineCheckHandler();
        loginHandler = new LoginResponseHandler();
        demoBoardingHandler = new DemoBoardingHandler();
        forgotPasswordCallback = new ForgotPasswordCallback();
        uploadDialogListener = new UploadDialogListener();

        PaymentApplication.instance.prepareForLogin();

        hostUrl = "https://mcm.example";
        final PaymentApplication application = PaymentApplication.instance;
        // Reads the SSL setting, defaulting to true, and stores it both in this fragment and on
        // the application object.
        useSsl = application.useSsl = PairedDeviceStore.getBoolean("mcm6_hostname_ssl", true);

        environment = DemoUrl.DEFAULT;

        final String demoUrl = PairedDeviceStore.getString2("demourl", null);

        // Enum.valueOf throws on null or on an unknown name. A missing or unrecognized demourl
        // entry therefore leaves environment at DEFAULT and is only logged.
        try {
            environment = DemoUrl.valueOf(demoUrl);
        }
        catch (final Exception e) {
            StringUtils.logDebugMessage("Returning DEFAULT for: ", demoUrl, DemoUrl.class.getSimpleName(), LogLevel.DEBUG);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without a parent, so the container passed in plays no part in the layout
        // params.
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_login, null, false);

        if (listener != null) listener.onViewPreparing();

        if (rootView != null) {
            logoImage = (ImageView) rootView.findViewById(R.id.login_image_logoappname);

            loginForm = rootView.findViewById(R.id.login_layout_loginform);

            // Prefills the username with the last successful login, which LoginResponseHandler
            // saves.
            username = PairedDeviceStore.getString2("username", null);

            usernameField = (ClearableEditText) rootView.findViewById(R.id.login_edittext_username);

            if (username != null && username.length() > 0) {
                usernameField.setText(username);
            }

            passwordField = (ClearableEditText) rootView.findViewById(R.id.login_edittext_password);

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Only IME_NULL, which Android reports for an Enter key press, triggers login.
                    // Other editor actions return false and fall through to default handling.
                    final boolean handled = (actionId == EditorInfo.IME_NULL);

                    if (handled) {
                        attemptLogin();
                    }

                    return handled;
                }
            });

            // The sign-up button shows only when the signup URL string is non-empty; the
            // forgot-password button follows a boolean resource.
            final boolean showSignupButton = !TextUtils.isEmpty(getResources().getString(R.string.app_url_signup));
            final boolean showForgotPasswordButton = getResources().getBoolean(R.bool.capability_show_forgot_password);
            final View forgotPasswordButtonView = rootView.findViewById(R.id.login_button_forgotpassword);
            final View signUpButtonView = rootView.findViewById(R.id.login_button_signup);
            final LayoutParams signUpButtonParams;
            final LayoutParams hideSignupButtonParams;

            if (showForgotPasswordButton) {
                forgotPasswordButtonView.setVisibility(View.VISIBLE);
                forgotPasswordButtonView.setOnClickListener(ThrottledClickListener.wrap(this));
            }

            if (showSignupButton) {
                signUpButtonView.setVisibility(View.VISIBLE);
                signUpButtonView.setOnClickListener(ThrottledClickListener.wrap(this));
            }

            // When exactly one of the two buttons is visible, it is centred horizontally. With
            // both or neither visible, the layout stays as inflated.
            if (!showForgotPasswordButton && showSignupButton) {
                signUpButtonParams = signUpButtonView.getLayoutParams();
                ((RelativeLayout.LayoutParams) signUpButtonParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            else if (showForgotPasswordButton && !showSignupButton) {
                hideSignupButtonParams = forgotPasswordButtonView.getLayoutParams();
                ((RelativeLayout.LayoutParams) hideSignupButtonParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            loginButton = (Button) rootView.findViewById(R.id.login_button_login);
            loginButton.setOnClickListener(ThrottledClickListener.wrap(this));

            // Sets the initial enabled state, because a prefilled username alone must not enable
            // the button.
            updateLoginButtonState();
        }

        // The listeners are added after the prefill, so the setText call above does not reach
        // afterTextChanged.
        usernameField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);

        debugWithTag(TAG, "onCreateView", LogLevel.DEBUG);

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final int height = displayMetrics.heightPixels;
        // The status bar height comes from the platform dimen resource, and is 0 when that
        // resource is absent.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        final int statusBarHeight = (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
        final int screenHeightMinusStatusBar = height - statusBarHeight;

        final int logoWeight = getResources().getInteger(R.integer.login_app_logo);
        final int formWeight = getResources().getInteger(R.integer.login_credentials_form);
        final int bothWeight = logoWeight + formWeight;

        // Example: a 1920 px screen with a 60 px status bar leaves 1860 px. With logo weight 1 and
        // form weight 2, logoHeight is 620, screenHeightMinusLogo is -1240 and logoOffset is -620,
        // so the logo slides 620 px up.
        final int logoHeight = ((screenHeightMinusStatusBar * logoWeight) / bothWeight);
        final int screenHeightMinusLogo = logoHeight - screenHeightMinusStatusBar;

        // Offset in pixels, using screen height as a reference, vs using logo image height
        logoOffset = screenHeightMinusLogo / 2;

        // When no animation is wanted, or one already finished before recreation, the form shows
        // at once. Otherwise the logo is centred in its parent and the slide starts after 2000 ms.
        if (!listener.shouldAnimateLogo() || animationEnded) {
            loginForm.setVisibility(View.VISIBLE);
        }
        else {
            // Start the animation in center of screen
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            logoImage.setLayoutParams(lp);

            DeviceUtils.postDelayed2(() -> startLogoAnimation(), 2000);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        debugWithTag(TAG, "onDestroy", LogLevel.DEBUG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        debugWithTag(TAG, "onDetach", LogLevel.DEBUG);
        // Released so the fragment keeps no reference to the activity after detach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        debugWithTag(TAG, "onPause", LogLevel.DEBUG);

        // Handlers are unregistered only when a gateway exists, which matches the condition in
        // onResume.
        if (PaymentApplication.instance.gateway != null) {
            getReaderSettings().unregisterEventHandler(ServerRequest.CheckFor4xOfflineTransactions);
            getReaderSettings().unregisterEventHandler(ServerRequest.BoardNewDemoUser);
            getReaderSettings().unregisterEventHandler(ServerRequest.Login);
            getReaderSettings().unregisterEventHandler(ServerRequest.ForgotPassword);
        }

        // Drops the receiver while paused; onResume registers a new one if the upload is still
        // running.
        if (uploadReceiver != null) {
            getActivity().unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        debugWithTag(TAG, "onResume", LogLevel.DEBUG);

        if (PaymentApplication.instance.gateway != null) {
            getReaderSettings().registerEventHandler(ServerRequest.CheckFor4xOfflineTransactions, offlineCheckHandler);
            getReaderSettings().registerEventHandler(ServerRequest.BoardNewDemoUser, demoBoardingHandler);
            getReaderSettings().registerEventHandler(ServerRequest.Login, loginHandler);
            getReaderSettings().registerEventHandler(ServerRequest.ForgotPassword, forgotPasswordCallback);
        }

        // Focuses the first empty field, username first. Whitespace-only text counts as empty.
        if (usernameField.getText().toString().trim().isEmpty()) {
            usernameField.requestFocus();
        }
        else if (passwordField.getText().toString().trim().isEmpty()) {
            passwordField.requestFocus();
        }

        // Restores the progress view and the receiver when an upload was running before a pause or
        // recreation.
        if (uploadingOfflineTransactions) {
            listener.showProgress(getString(R.string.fourxofflinetransactions_progress_uploading));
            registerUploadReceiver();
        }

        // Dialog tag events are received only between onResume and onStop.
        uploadDialogListener.startListening();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        debugWithTag(TAG, "onSaveInstanceState", LogLevel.DEBUG);
        outState.putBoolean(SAVEKEY_IN_DEMO_MODE, inDemoMode);
        outState.putBoolean(SAVEKEY_DATABASE_NORMALIZED, databaseNormalized);
        outState.putBoolean(SAVEKEY_ANIMATION_ENDED, animationEnded);
        outState.putBoolean(SAVEKEY_UPLOADING_4X_OFFLINE_TRANSACTIONS, uploadingOfflineTransactions);
    }

    @Override
    public void onStart() {
        super.onStart();
        debugWithTag(TAG, "onStart", LogLevel.DEBUG);
    }

    @Override
    public void onStop() {
        super.onStop();
        debugWithTag(TAG, "onStop", LogLevel.DEBUG);

        // Stops running animations and detaches their listeners, so onAnimationEnd cannot touch
        // the form or the flag after the fragment stops.
        if (logoImage != null) logoImage.clearAnimation();

        if (logoTranslateAnimation != null) logoTranslateAnimation.setAnimationListener(null);

        logoAnimation.setAnimationListener(null);

        uploadDialogListener.stopListening();

    }

    @Override
    public String getScreenTitle(final Context context) {
        return null;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Re-evaluates the login button after every edit of either field.
        updateLoginButtonState();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Unused
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        // The login, forgot-password and sign-up buttons share this handler, and each is told
        // apart by its view id.
        if (id == R.id.login_button_login) {
            attemptLogin();
        }
        else if (id == R.id.login_button_forgotpassword) {
            if (listener != null) {
                // Forgot password needs a connection; without one, the connection-required alert
                // is shown.
                if (listener.isConnected()) {
                    listener.onForgotPasswordRequested();
                }
                else {
                    showLoginAlert(ALERT_CONNECTION_REQUIRED);
                }
            }
        }
        else if (id == R.id.login_button_signup) {
            // Opens the signup URL in whatever app handles ACTION_VIEW for it.
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.app_url_signup)));
            startActivity(i);
        }

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Unused
    }

    /**
     * Callbacks the host activity must provide: connectivity checks, the progress view, and
     * notifications for the outcomes of login, password reset, upload and app-update checks.
     */
    public interface LoginFragmentListener {

        boolean isConnected();

        void showProgress(String msg);

        void hideProgress();

        void onLoginSucceeded(LoginOptions options, boolean inDemoMode, boolean didNormalizeDatabaseOnInitialization);

        void onForgotPasswordRequested();

        void onForgotPasswordSuccess();

        void onForgotPasswordFailed();

        void onUploadConfirmed();

        boolean shouldAnimateLogo();

        void onAppUpdateRequired();

        void onViewPreparing();

    }

    /**
     * Handles the BoardNewDemoUser reply to the request sent by createDemoUser.
     */
    private class DemoBoardingHandler extends DialogCallback<String, String> {

        @Override
        public void onResponse(final Map<String, String> result) {
            // On success, the DF11 value becomes the stored demo user and serves as both username
            // and password for a demo login against the environment URL.
            if (CommonUtils.isDf39Zero(result)) {
                final String randomUser = result.get("DF11");

                PairedDeviceStore.putString("demousername", randomUser);

                debugWithTag(TAG, "BoardDemoUser response: initiateLoginViaCore", LogLevel.DEBUG);
                initiateLogin(getString(environment.urlResId), randomUser, randomUser, false, true);
            }
            else {
                // On failure, the progress view is closed and the boarding-failed alert is shown.
                listener.hideProgress();
                showLoginAlert(ALERT_BOARDING_FAILED);
            }
        }
    }

    /**
     * Reply handler for ServerRequest.ForgotPassword; onCardError shows the given text in the
     * progress view.
     */
    public class ForgotPasswordCallback extends DialogCallback<String, String> {

        @Override
        public void onCardError(final DisplayMessage msgId, final String txt) {
            listener.showProgress(txt);
        }

        @Override
        public void onResponse(final Map<String, String> result) {
            debugMap(TAG, result);
            // Only a DF39 value of exactly 0000 counts as success, so a missing entry is treated
            // as failure.
            if (!"0000".equals(result.get("DF39"))) {
                listener.onForgotPasswordFailed();
            }
            else {
                listener.onForgotPasswordSuccess();
                showLoginAlert(ALERT_PASSWORD_RESET);
            }
        }
    }

    /**
     * Handles the Login reply for all three login paths: form, demo and offline.
     */
    private class LoginResponseHandler extends DialogCallback<String, String> {

        @Override
        public void onCardError(final DisplayMessage msgId, final String txt) {
            listener.showProgress(txt);
        }

        @Override
        public void onResponse(final Map<String, String> result) {
            debugMap(TAG, result);

            final String resultCode = result.get("DF39");
            final boolean success = "0000".equals(resultCode);

            // Analytics are skipped for demo logins and whenever the tracker is disabled.
            if (!inDemoMode) {
                final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
                // True only when LoginOffline holds the exact text false. A missing entry
                // therefore logs the Offline_Login event, without a bundle.
                final boolean onlineLogin = Boolean.FALSE.toString().equals(result.get("LoginOffline"));

                if (tracker.enabled) {
                    final Bundle bundle;
                    final String event;

                    if (onlineLogin) {
                        bundle = new Bundle();
                        bundle.putString("RESULT", success ? "Success" : "Failure");
                        event = "login";
                    }
                    else {
                        event = "Offline_Login";
                        bundle = null;
                    }

                    AnalyticsTracker.logEvent(event, bundle);
                }
            }

            // parseBoolean gives false for null, so a missing entry means no normalization took
            // place.
            databaseNormalized = Boolean.parseBoolean(result.get("MigrationHandler2Performed"));
            listener.hideProgress();

            // A null code still goes through showResponseCodeError, which falls back to the
            // generic title when no matching resource exists.
            if (resultCode == null) {
                showResponseCodeError(LoginFragment.this, null);
            }
            else {
                if (success) {
                    // If either the minimum version or the installed version name is missing, the
                    // check is skipped and login proceeds.
                    final String minVersionRequired = result.get("MinAppVersionLoginRequirement");
                    boolean mustUpdate = false;

                    // Compares the installed versionName against the server's minimum. Strictly
                    // lower means the app must update, while equal is accepted. Example: installed
                    // 3.2 against a minimum of 3.2.1 gives -1 at the third part, so
                    // onAppUpdateRequired is called instead of completing login.
                    try {
                        PackageInfo pInfo = getActivity().getPackageManager()
                                                          .getPackageInfo(getActivity().getPackageName(), 0);
                        final String currentVersion = pInfo.versionName;

                        // Note: Each dot-separated part is compared as a number, so versions
                        // like 10.1.1 compare higher than 9.9.9
                        if (minVersionRequired != null && currentVersion != null && compareVersions(currentVersion, minVersionRequired) < 0) {
                            mustUpdate = true;
                        }
                    }
                    catch (final PackageManager.NameNotFoundException e) {
                        // If the package cannot be found, mustUpdate stays false and login
                        // continues.
                        logException(TAG, e);
                    }

                    if (!mustUpdate) {
                        // Stays null when DFC6 is missing or empty.
                        LoginOptions loginOptions = null;

                        if (result.get("DFC6") != null && result.get("DFC6")
                                                                 .length() > 0) {
                            try {
                                final String str = result.get("DFC6");
                                // Byte.parseByte accepts only -128 to 127. Any value outside that
                                // range, or any non-numeric text, lands in the catch and yields
                                // options built from 0.
                                final byte bb = (str == null || str.isEmpty()) ? 0 : Byte.parseByte(str);

                                loginOptions = new LoginOptions(bb);
                            }
                            catch (final NumberFormatException ex) {
                                logException(TAG, ex);
                                loginOptions = new LoginOptions((byte) 0);
                            }
                        }

                        // Marks the session offline when the reader settings report an offline
                        // login.
                        if (getReaderSettings().offlineLogin) {
                            SessionManager.getInstance().offline = true;
                        }

                        // Read from the field, which still holds what was typed, because
                        // initiateLogin clears only the password field. This local value shadows
                        // the username field of the fragment.
                        final String username = (usernameField.getText() != null) ? usernameField.getText()
                                                                                                 .toString() : "";

                        // Saved so the next launch can prefill the username, together with the
                        // time this session started.
                        PairedDeviceStore.putString("username", username);
                        PairedDeviceStore.putLong("session_timestamp", System.currentTimeMillis());
                        SessionManager.getInstance().setUsername(username);

                        if (listener != null) listener.onLoginSucceeded(loginOptions, inDemoMode, databaseNormalized);
                    }
                    else {
                        listener.onAppUpdateRequired();
                    }

                }
                else if (resultCode.equals("4901")) {
                    showMessageDialog(getString(R.string.login_alert_networkerror_title), getString(R.string.login_alert_networkerror_message), "general_error");
                }
                else if (resultCode.equals("4924")) {
                    showMessageDialog(getString(R.string.common_dialog_systemerror_title), ResourceUtils.getResponseCodeMessage(getActivity(), resultCode), "general_error");
                }
                else {
                    /*
                     * Handle the specific case where we tried to login with a
                     * previously boarded demo user but the log in failed. This
                     * probably means that the users credentials are now
                     * invalid. Remove the saved credentials and create a new
                     * user.
                     */
                    if (inDemoMode) {
                        // For a stored demo user, code 2100 discards that user and boards a new
                        // one. The error dialog is still shown after that request starts.
                        if ("2100".equals(resultCode)) {
                            PairedDeviceStore.removeEntry("demousername");
                            createDemoUser(false);
                        }
                    }

                    showResponseCodeError(LoginFragment.this, resultCode);
                }
            }
        }
    }

    /**
     * Handles the CheckFor4xOfflineTransactions reply, which comes from the recovery session
     * started in attemptLogin.
     */
    private class OfflineCheckHandler extends DialogCallback<String, String> {

        @Override
        public void onResponse(final Map<String, String> result) {
            final LogLevel logLevel = LogLevel.DEBUG;
            listener.hideProgress();

            if (CommonUtils.isDf39Zero(result)) {
                // Counts the records in the RecoveryManager store for the activity.
                final int offlineRecordCount = RecoveryManager.getInstance(getActivity()).getRecordCount();

                // With no records, the check is marked done for this user so later logins skip it,
                // and login continues with the form values.
                if (offlineRecordCount == 0) {
                    debugWithTag(TAG, "No 4.x offline transactions found", logLevel);
                    final String shortUserName = usernameField.getText().toString();
                    CommonUtils.migratePreferences(shortUserName);
                    CommonUtils.putBooleanPref(shortUserName, "SKIP_CHECK_FOR_3X_AND_4X_OFFLINE_TXNS", true);
                    loginWithFormValues(false);
                }
                else {
                    debugWithTag(TAG, "Found 4.x offline transactions", logLevel);

                    final String dialogTitle = getString(R.string.fourxofflinetransactions_alert_detected_title);
                    final String dialogMessage = String.format(getString(R.string.fourxofflinetransactions_alert_detected_message), offlineRecordCount);
                    final String positiveButtonText = getString(R.string.fourxofflinetransactions_alert_detected_button_positive);
                    final String negativeButtonText = getString(R.string.fourxofflinetransactions_alert_detected_button_negative);

                    // Neither a touch outside nor the back key dismisses this dialog. Its
                    // upload_4x tag drives UploadDialogListener once the user answers.
                    final AlertDialogRequest request = new AlertDialogRequest(dialogTitle, dialogMessage, "upload_4x");
                    request.positiveText = positiveButtonText;
                    request.negativeText = negativeButtonText;
                    request.cancelableTouch = false;
                    request.cancelableBack = false;
                    request.show(getActivity().getSupportFragmentManager());
                }

            }
            else {
                final String responseCode = result.get("DF39");
                showResponseCodeError(LoginFragment.this, responseCode);
            }

        }
    }

    /**
     * Reacts to dialogs by their tag through ShownEventBus. It is put in place for each tag from
     * UploadDialogKeys in onResume and removed in onStop.
     */
    public class UploadDialogListener implements ShownEventBus.StatusListener {

        public void startListening() {
            for (final String tag : new UploadDialogKeys(this)) ShownEventBus.INSTANCE.listeners.put(tag, this);
        }

        public void stopListening() {
            for (final String tag : new UploadDialogKeys(this)) ShownEventBus.INSTANCE.listeners.remove(tag);
        }

        @Override
        public void onTagError(final String tag) {
        }

        @Override
        public void onTagFound(final String tag) {
            // When their tag is found, both the upload prompt and the incomplete-upload dialog
            // tell the host the upload was confirmed.
            switch (tag) {

            case "upload_4x":
            case "DIALOG_UPLOAD4X_INCOMPLETE":
                if (listener != null) listener.onUploadConfirmed();
                break;

            }
        }

        @Override
        public void onTagLost(final String tag) {
            // When a tag is lost, the upload prompt starts the upload. The completed dialog closes
            // progress, clears the session and empties the password field. The incomplete dialog
            // starts the upload again.
            switch (tag) {

            case "upload_4x":
                listener.showProgress(getString(R.string.fourxofflinetransactions_progress_uploading));
                startUpload4xOfflineTransactions(LoginFragment.this);
                break;

            case "DIALOG_UPLOAD4X_COMPLETED":
                listener.hideProgress();

                SessionManager.getInstance().clearSession();

                passwordField.setText(null);
                break;

            case "DIALOG_UPLOAD4X_INCOMPLETE":
                startUpload4xOfflineTransactions(LoginFragment.this);
                break;

            }
        }
    }

    /**
     * Receives the upload-completed broadcast and is registered only while an upload runs.
     */
    class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final LogLevel logLevel = LogLevel.DEBUG;

            debugWithTag(TAG, "----------------------------------------------------", logLevel);
            debugWithTag(TAG, "Upload4xOfflineTransactionsBroadcastReceiver.onReceive: " + intent.getAction(), logLevel);
            debugWithTag(TAG, "    is receiver null? " + (uploadReceiver == null), logLevel);
            debugWithTag(TAG, "    isUploading4xOfflineTransactions? " + uploadingOfflineTransactions, logLevel);

            // Unregisters itself first, so each registration handles at most one broadcast.
            if (uploadReceiver != null) {
                context.unregisterReceiver(uploadReceiver);
                uploadReceiver = null;
            }

            // The flag makes sure a broadcast is acted on only when this fragment started an
            // upload. removeStickyBroadcast drops the intent if it was sent as sticky, so a later
            // registration does not receive it again.
            if (uploadingOfflineTransactions) {
                uploadingOfflineTransactions = false;
                context.removeStickyBroadcast(intent);
                listener.hideProgress();

                // A missing extra reads as Integer.MAX_VALUE and is treated as an incomplete
                // upload.
                final int remaining = intent.getIntExtra("INTENTEXTRA_OFFLINE_TRANSACTIONS_REMAINING", Integer.MAX_VALUE);

                // With zero remaining, the completed dialog is shown and the check is marked done
                // for this user. Otherwise the incomplete dialog reports the count, and losing its
                // tag makes UploadDialogListener start another upload.
                if (remaining == 0) {
                    final AlertDialogRequest request = new AlertDialogRequest(getString(R.string.fourxofflinetransactions_alert_uploadcompleted_title),
                                                                              getString(R.string.fourxofflinetransactions_alert_uploadcompleted_message),
                                                                              "DIALOG_UPLOAD4X_COMPLETED");
                    request.positiveText = getString(R.string.fourxofflinetransactions_alert_uploadcompleted_button);
                    request.cancelableTouch = false;
                    request.cancelableBack = false;
                    request.show(getActivity().getSupportFragmentManager());
                    final String shortUserName = usernameField.getText().toString();
                    CommonUtils.migratePreferences(shortUserName);
                    CommonUtils.putBooleanPref(shortUserName, "SKIP_CHECK_FOR_3X_AND_4X_OFFLINE_TXNS", true);
                }
                else {
                    final AlertDialogRequest request = new AlertDialogRequest(getString(R.string.fourxofflinetransactions_alert_uploadincomplete_title),
                                                                              String.format(getString(R.string.fourxofflinetransactions_alert_uploadincomplete_message), remaining),
                                                                              "DIALOG_UPLOAD4X_INCOMPLETE");
                    request.positiveText = getString(R.string.fourxofflinetransactions_alert_uploadincomplete_button_positive);
                    request.negativeText = getString(R.string.fourxofflinetransactions_alert_uploadincomplete_button_negative);
                    request.cancelableTouch = false;
                    request.cancelableBack = false;
                    request.show(getActivity().getSupportFragmentManager());
                }
            }

        }
    }

    /**
     * Turns on demo mode, then boards a new demo account if none is stored; otherwise it logs in
     * with the stored demo name as both username and password. The boarding reply arrives at
     * DemoBoardingHandler, which performs the login. isUseForOfflineLogin applies only to the
     * stored-user path.
     */
    private void createDemoUser(final boolean isUseForOfflineLogin) {
        inDemoMode = true;
        final String demoUser = PairedDeviceStore.getString2("demousername", null);

        if (demoUser == null) {
            final ServerRequest request = ServerRequest.BoardNewDemoUser;
            listener.showProgress(getString(R.string.demomode_progress_creatingaccount));

            // A new handler is registered before the request goes out, so the reply has a receiver
            // even when this runs outside onResume.
            demoBoardingHandler = new DemoBoardingHandler();
            getReaderSettings().registerEventHandler(request, demoBoardingHandler);

            final app.payment.SessionManager readerSettings = getReaderSettings();
            final String url = getString(environment.urlResId);
            final String appName = PaymentApplication.getAppDisplayName();
            final String appToken = PaymentApplication.instance.getApplicationContext().getString(R.string.app_token);

            debugWithTag("j", "boardNewDemoUser", LogLevel.VERBOSE);
            final RouterCallback<String, String> callback = new RouterCallback<>(readerSettings, request);
            ((UserGateway) readerSettings.gateway).createSubMerchant(callback, url, appName, appToken);
        }
        else {
            initiateLogin(getString(environment.urlResId), demoUser, demoUser, isUseForOfflineLogin, true);
        }
    }

    /**
     * Restarts the application for the given URL and mode before sending. It then shows progress,
     * clears the password field and registers a fresh Login handler ahead of the login call.
     * Callers must read the password before calling, as loginWithFormValues does, because the
     * field is emptied here.
     */
    private void initiateLogin(final String url, final String username, final String password, final boolean isUseForOfflineLogin, final boolean inDemoMode) {
        PaymentApplication.instance.deactivate();
        PaymentApplication.instance.startUp(url, inDemoMode);

        listener.showProgress(getString(R.string.common_progress_generic));
        passwordField.setText(null);

        loginHandler = new LoginResponseHandler();
        getReaderSettings().registerEventHandler(ServerRequest.Login, loginHandler);
        getReaderSettings().login(getActivity(), username, password, isUseForOfflineLogin);
    }

    /**
     * Registers with the activity for the upload-completed action only; onPause and onReceive undo
     * the registration.
     */
    private void registerUploadReceiver() {
        debugWithTag(TAG, "LoginFragment.prepareUpload4xOfflineTransactionsReceiver()", LogLevel.DEBUG);
        uploadReceiver = new UploadReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnetia.intent.BROADCAST_ACTION_UPLOAD_4X_OFFLINE_TRANSACTIONS_COMPLETED");
        getActivity().registerReceiver(uploadReceiver, filter);
    }

    /**
     * Reads both fields safely, using empty text for null. hostUrl serves as the server URL, or
     * empty text when it is unset.
     */
    private void loginWithFormValues(final boolean isUseForOfflineLogin) {
        final String username = (usernameField.getText() != null) ? usernameField.getText().toString() : "";
        final String password = (passwordField.getText() != null) ? passwordField.getText().toString() : "";

        initiateLogin((hostUrl != null) ? hostUrl : "", username, password, isUseForOfflineLogin, false);
    }

    private void updateLoginButtonState() {
        // Enabled only when both fields hold at least one character; whitespace counts as a
        // character.
        loginButton.setEnabled(passwordField.length() > 0 && usernameField.length() > 0);
    }

    /**
     * Each alert type picks a title, message, button text and dialog tag. The dialog has no
     * negative button and cannot be dismissed by touch, and unknown types show nothing.
     */
    private void showLoginAlert(final int alertType) {
        String alertTitle, alertMessage, buttonText, dialogTag;

        switch (alertType) {
        case ALERT_CONNECTION_REQUIRED:
            alertTitle = getString(R.string.login_alert_connectionrequired_title);
            alertMessage = getString(R.string.login_alert_connectionrequired_message);
            buttonText = getString(R.string.common_button_ok);
            dialogTag = "connection_required";
            break;

        case ALERT_SESSION_EXPIRED:
            alertTitle = getString(R.string.logout_alert_sessionexpired_title);
            alertMessage = getString(R.string.logout_alert_sessionexpired_message);
            buttonText = getString(R.string.common_button_ok);
            dialogTag = "session_expired";
            break;

        case ALERT_BOARDING_FAILED:
            alertTitle = getString(R.string.demomode_alert_boardingfailed_title);
            alertMessage = getString(R.string.demomode_alert_boardingfailed_message);
            buttonText = getString(R.string.demomode_alert_boardingfailed_button);
            dialogTag = "DIALOG_BOARDINGFAILED";
            break;

        case ALERT_PASSWORD_RESET:
            alertTitle = getString(R.string.login_alert_emailsentforpasswordreset_title);
            alertMessage = getString(R.string.login_alert_emailsentforpasswordreset_message);
            buttonText = getString(R.string.common_button_continue);
            dialogTag = "email_sent_for_password_reset";
            break;

        default:
            return;
        }

        final AlertDialogRequest request = new AlertDialogRequest(alertTitle, alertMessage, dialogTag);
        request.positiveText = buttonText;
        request.negativeText = null;
        request.useTransaction = false;
        request.cancelableTouch = false;
        request.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Chooses the login path. The username DEMO, in any letter case, leads to demo mode. Connected
     * users may first pass through the offline-transaction check, and disconnected users may log
     * in offline only when CommonUtils allows it for the typed username.
     */
    private void attemptLogin() {
        hideKeyboard();

        final boolean isDemoUser = "DEMO".equalsIgnoreCase((usernameField.getText() != null) ? usernameField.getText()
                                                                                                           .toString() : null);

        // Demo mode is refused when the platform check fails, and only a message dialog is shown.
        if (isDemoUser && !CommonUtils.isAtLeastJellyBeanMr2()) {
            showMessageDialog(getString(R.string.login_alert_demomodenotallowedforthisoslevel_title), getString(R.string.login_alert_demomodenotallowedforthisoslevel_message), "general_error");
        }
        else if (listener.isConnected()) {
            if (isDemoUser) {
                createDemoUser(false);
            }
            else {
                final LogLevel logLevel = LogLevel.DEBUG;
                final boolean isUseForOfflineLogin = false;
                inDemoMode = false;
                final String shortUserName = (usernameField.getText() != null) ? usernameField.getText()
                                                                                             .toString() : "";

                // Preferences are migrated for this user before the skip flag is read.
                CommonUtils.migratePreferences(shortUserName);
                final boolean skipPreloginCheckForOfflineTransactions = CommonUtils.getBooleanPref(shortUserName, "SKIP_CHECK_FOR_3X_AND_4X_OFFLINE_TXNS", false);

                // Once the flag is set, the database probe is skipped and login goes straight to
                // the server.
                if (skipPreloginCheckForOfflineTransactions) {
                    debugWithTag(TAG, "Skipping check for 3.x & 4.x offline transactions", logLevel);
                    loginWithFormValues(isUseForOfflineLogin);
                }
                else {
                    debugWithTag(TAG, "Check for 4.x offline transactions", logLevel);

                    // Look for an existing 4.x database of this user
                    final String parent = getActivity().getFilesDir().getParent();
                    // The user's database would sit in the databases folder beside the app's files
                    // folder, under the name DatabaseNames gives.
                    final File databaseDir = new File(parent, "databases");
                    final String databaseName = DatabaseNames.databaseNameFor(shortUserName);
                    final File databaseFile = new File(databaseDir, databaseName);
                    debugWithTag(TAG, "roamPayApiDatabaseExistsFor()\n" + shortUserName + "\n" + parent + "\n" + databaseDir + "\n" + databaseName + "\n"
                                      + databaseFile.getAbsolutePath(), logLevel);

                    // If that database exists, a recovery session is started with the typed
                    // credentials. Its reply is routed to the CheckFor4xOfflineTransactions
                    // handler, OfflineCheckHandler, and the actual login waits for that reply.
                    if (databaseFile.exists()) {
                        listener.showProgress(getString(R.string.common_progress_generic));

                        // Attempt 1: initiate session, check record count
                        final String shortUsername = (usernameField.getText() != null) ? usernameField.getText()
                                                                                                      .toString() : "";
                        final String password = (usernameField.getText() != null) ? passwordField.getText()
                                                                                                 .toString() : "";

                        final Map<String, String> input = new HashMap<>();
                        input.put("DF48", RoamAction.InitiateSession.toString());
                        input.put("DF11", shortUsername);
                        input.put("DF12", password);

                        final app.payment.SessionManager reader = getReaderSettings();
                        final FragmentActivity activity = getActivity();
                        final String url = PairedDeviceStore.getString2("hostname", ResourceUtils.getStringById(R.string.mcm4_url));

                        final RecoveryManager recoveryManager = RecoveryManager.getInstance(activity);
                        // The recovery manager's host URL is set from the stored hostname, or from
                        // the resource default, before the manager is activated and the session
                        // started.
                        ApiConfig.hostUrl = url;
                        recoveryManager.setActive(Boolean.TRUE);

                        final RouterCallback<String, String> delegate = new RouterCallback<>(reader, ServerRequest.CheckFor4xOfflineTransactions);
                        final app.payment.SessionManager.ResponseAdapter wrapper = new app.payment.SessionManager.ResponseAdapter(delegate);

                        recoveryManager.startSession(input, wrapper);

                    }
                    else {
                        // With no database, the check is marked done so it is not repeated, and
                        // login follows.
                        CommonUtils.migratePreferences(shortUserName);
                        CommonUtils.putBooleanPref(shortUserName, "SKIP_CHECK_FOR_3X_AND_4X_OFFLINE_TXNS", true);

                        loginWithFormValues(isUseForOfflineLogin);
                    }
                }
            }
        }
        else {
            // Offline login is attempted only when it is allowed for the typed username. Demo
            // users reuse or board a demo account with the offline flag set.
            if (CommonUtils.isOfflineAllowed(usernameField.getText().toString())) {
                if (isDemoUser) {
                    createDemoUser(true);
                }
                else {
                    final boolean isUseForOfflineLogin = true;
                    inDemoMode = false;
                    loginWithFormValues(isUseForOfflineLogin);
                }
            }
            else {
                showLoginAlert(ALERT_CONNECTION_REQUIRED);
            }
        }
    }

    /**
     * Slides the logo by logoOffset over 1000 ms, then fades in the form over 500 ms and records
     * animationEnded so recreation does not replay the animation.
     */
    private void startLogoAnimation() {
        logoTranslateAnimation = new TranslateAnimation(0, 0, 0, logoOffset);
        logoTranslateAnimation.setDuration(1000);

        logoTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(final Animation animation) {
                logoAnimation.setDuration(500);

                loginForm.setAnimation(logoAnimation);
                loginForm.setVisibility(View.VISIBLE);

                animationEnded = true;

                // Once the slide ends, the logo gets new centred layout params. onStop clears this
                // listener, so the block runs only while the fragment is started.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                logoImage.setLayoutParams(lp);

                // Keep the logo in place by starting another animation with a 1 ms duration
                final Animation anim = new TranslateAnimation(0, 0, 0, 0);
                anim.setDuration(1);
                logoImage.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });

        logoImage.startAnimation(logoTranslateAnimation);
    }

}
