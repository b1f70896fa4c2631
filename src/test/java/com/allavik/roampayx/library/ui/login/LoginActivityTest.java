/*
 * Drives the login activity under Robolectric through five flows: a plain sign-in, a version check
 * at sign-in, a wrong password, a first login that walks the setup screens, and an offline login.
 * Each test calls start() to launch the activity through MainActivityTest's helper. It then calls
 * logIn(), which types the credentials, clicks, and waits on a condition, because the answer is
 * worked out on other threads. idle() advances the main looper's clock while also sleeping in real
 * time, so work posted back from those threads gets to run. tearDown resets shared app state after
 * every test, whether it passed or failed.
 */
package com.allavik.roampayx.library.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.newsale.MainActivityTest;
import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.common.util.CommonUtils;
import app.firsttimesetup.EmailSetupFragment;
import app.firsttimesetup.SecurityQuestionsSetupFragment;
import app.firsttimesetup.TermsFragment;
import app.main.PaymentApplication;

/** The login screen through the app as it is joined, against the gateway stand-in's accounts (stubs/accounts.properties). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start() and read by every helper, so start() must run before any of them.
     */
    private LoginActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, including one that failed midway, so app-wide state set by the
        // shared helper does not carry over.
        MainActivityTest.reset();
        // the gateway stand-in reads its accounts anew: a first-time setup done here is not the next test's
        ReflectionHelpers.setStaticField(NativeHelper.class, "accounts", null);
    }

    private void start() {
        activity = MainActivityTest.start(LoginActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("INTENTEXTRA_DONT_ANIMATE", true));
    }

    /** Signs in and waits for the gateway's answer, worked out off the main thread, to have shown. */
    private void logIn(String user, String password, BooleanSupplier answered) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.login_edittext_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_edittext_password)).setText(password);
        // Drains main-looper work queued by the two text changes before the button is clicked.
        idle();
        activity.findViewById(R.id.login_button_login).performClick();
        // A plain idle could return before the answer exists, so this polls the caller's condition
        // until it holds.
        MainActivityTest.waitFor(answered);
        // A last idle lets the dialogs, fragment changes or started activities the answer caused
        // settle before the caller asserts.
        idle();
    }

    private boolean homeStarted() {
        // peek leaves the started intent in the shadow's queue, so home() can still take it
        // afterwards; taking it here would make home() return null.
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    /** Two seconds on the main looper's clock, with real time for the SDK's worker threads. */
    private static void idle() {
        // 40 rounds of 50 ms give two seconds of looper time; the 20 ms sleep in each round adds
        // about 0.8 s of wall time for the worker threads.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // idle() declares no checked exception, so an interruption is turned into a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    private Fragment screen() {
        // Tells which setup step is showing, for example TermsFragment right after a first login.
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_activity_fragment_container);
    }

    private Intent home() {
        // getNext removes the intent from the queue, so a second call returns the next one or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInOpensHome() throws Exception {
        start();
        // The condition uses the peek-based check, so the intent is still queued for home() below.
        logIn("merchant", "Merchant1!", this::homeStarted);

        Intent home = home();
        assertEquals("com.allavik.roampayx.library.ui.newsale.MainActivity", home.getComponent().getClassName());
        // The default is true, so the assertion passes only if the extra is present and false.
        assertFalse(home.getBooleanExtra("INTENTEXTRA_INDEMOMODE", true));
        assertTrue(activity.isFinishing());
        // the account may store and forward, so this user may log in offline from now on
        assertTrue(CommonUtils.isOfflineAllowed("merchant"));
        // the SDK keeps the app's server as the address its pages load from
        assertEquals(PaymentApplication.instance.getMcmUrl(), Ingenico.getInstance().getApiKey());
    }

    @Test
    public void appNewerThanTheMinimumByATwoDigitMajorSignsIn() throws Exception {
        // the gateway asks for at least 9.0; the app is at 10.0
        System.setProperty("gateway.minAppVersion", "9.0");
        // The property is cleared in finally, so a failed assertion does not leave the minimum set
        // for later tests.
        try {
            start();
            // The version name is set after start() but before sign-in, on the package info the
            // shadow package manager hands out. Compared numerically, 10 > 9 and no update is
            // needed; compared character by character, '1' < '9' would put 10.0 below 9.0.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "10.0";
            // The wait ends on either outcome, so the assertions below tell which one happened
            // instead of the test timing out.
            logIn("merchant", "Merchant1!", () -> homeStarted()
                    || activity.getSupportFragmentManager().findFragmentByTag("DIALOG_FORCE_APP_UPDATE") != null);

            assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("DIALOG_FORCE_APP_UPDATE"));
            assertEquals("com.allavik.roampayx.library.ui.newsale.MainActivity", home().getComponent().getClassName());
        } finally {
            System.clearProperty("gateway.minAppVersion");
        }
    }

    @Test
    public void wrongPasswordShowsTheCodesMessageAndStays() throws Exception {
        start();
        // Each step of the condition null-checks or type-checks, so polling before the dialog
        // exists returns false instead of throwing.
        logIn("merchant", "wrong", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.rpx5_fragment_alert_title) instanceof TextView
                && activity.getString(R.string.login_alert_genericfailure_title).contentEquals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rpx5_fragment_alert_title)).getText()));

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.rpx5_fragment_alert_title);
        assertEquals(activity.getString(R.string.login_alert_genericfailure_title), title.getText().toString());
        assertEquals(null, home());
        // The refused password leaves the SDK's user session logged out.
        assertFalse(PaymentApplication.instance.sdk.userSession.isLoggedIn());
    }

    @Test
    public void firstLoginStepsOnAndKeepsAQuestionPickedAsTheAppGoesToTheBackground() throws Exception {
        start();
        // This account has not been set up yet, so the login leads to the terms screen in place of
        // home.
        logIn("newmerchant", "Welcome1!", () -> screen() instanceof TermsFragment);
        assertTrue(screen() instanceof TermsFragment);

        TermsFragment terms = (TermsFragment) screen();
        // Accept stays disabled until the terms page reports it has loaded.
        assertFalse(terms.acceptButton.isEnabled());
        // the terms page has loaded
        shadowOf(terms.webView).getWebViewClient().onPageFinished(terms.webView, null);
        // Robolectric's WebView loads nothing itself, so onPageFinished is called on the client by
        // hand and the looper is then run.
        idle();
        assertTrue(terms.acceptButton.isEnabled());
        terms.acceptButton.performClick();
        idle();

        // Accepting the terms moves to the email step and still starts no activity.
        assertTrue(screen() instanceof EmailSetupFragment);
        assertEquals(null, home());

        ((EditText) activity.findViewById(R.id.firsttimesetup_email_enteremail)).setText("owner@shop.example");
        // next() clears the click throttle before each continue, because the steps are clicked in
        // quick succession.
        next();
        ((EditText) activity.findViewById(R.id.firsttimesetup_password_newpassword)).setText("Better2Pass");
        ((EditText) activity.findViewById(R.id.firsttimesetup_password_confirmpassword)).setText("Better2Pass");
        next();
        // The questions screen comes up after the password step's work finishes off the main
        // thread, hence the wait.
        MainActivityTest.waitFor(() -> screen() instanceof SecurityQuestionsSetupFragment);
        SecurityQuestionsSetupFragment questions = (SecurityQuestionsSetupFragment) screen();
        // Opens the picker for the first question as a dialog holding a list.
        activity.findViewById(R.id.firsttimesetup_securityquestions_row_question1).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.rpx5_dialogfragment_firsttimesetup_question_list);
        // The label's text before a pick, kept to compare with the text after.
        String before = questions.question1Label.getText().toString();
        shadowOf(list).performItemClick(0);
        // the app goes to the background before the picker closes, and comes back
        MainActivityTest.toTheBackgroundAndBack(activity);
        // Lets the restored activity and its fragments settle before the label is read.
        idle();
        // the label shows the picked question in place of its prompt
        assertFalse(before.equals(questions.question1Label.getText().toString()));
    }

    @Test
    public void offlineLoginWhenNotConnected() throws Exception {
        // an earlier online login of this user on this device allowed offline login
        CommonUtils.putBooleanPref("merchant", "OFFLINE_LOGIN_AND_STORE_AND_FORWARD_ALLOWED", true);
        // The preference is set before start(), so it is already stored when the login runs.
        start();
        // The connectivity broadcast reports no connection, so the sign-in below is made without
        // the network.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Lets the receiver handle the broadcast before the login.
        idle();
        logIn("merchant", "Merchant1!", this::homeStarted);

        assertEquals("com.allavik.roampayx.library.ui.newsale.MainActivity", home().getComponent().getClassName());
        assertTrue(PaymentApplication.instance.sdk.userSession.offlineLogin);
    }

    private void next() {
        // Resets the throttle so the continue click is not dropped as too soon after the last one.
        MainActivityTest.unthrottle();
        activity.findViewById(R.id.firsttimesetup_button_continue).performClick();
        idle();
    }
}
