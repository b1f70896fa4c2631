package com.allavik.roampayx.library.ui.newsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.history.dialog.detail.HistoryFragment2;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.NewSaleFragment;
import app.reader.ui.ConnectivityReceiver;
import app.reader.ui.SessionTimerTask;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;
import app.settings.peripherals.SettingsFragment;

/** The home screen, reached by signing in with an account of the gateway stand-in (stubs/accounts.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity home;

    @After
    public void tearDown() {
        reset();
    }

    /** The activities the helpers built in this test. */
    private static final List<ActivityController<?>> built = new ArrayList<>();

    /**
     * Process-wide state back to where the next test's application starts. The payment core and the reader and
     * device singletons outlive each test's application, so the test's screens go down as the system would take
     * them down (their session timers, reader and dialog listeners with them) rather than answer the next test's
     * events.
     */
    public static void reset() {
        for (ActivityController<?> activity : built) {
            activity.pause().stop().destroy();
        }
        built.clear();
        ConnectivityReceiver.instance = null;
        unthrottle();
    }

    /** The click throttles are static: back to their start, as the next click is the test's own (and the next test's clock restarts). */
    public static void unthrottle() {
        ThrottledClickListener.lastClickTime = 0;
        ThrottledClickListener.lastClickedViewId = 0;
        ThrottledItemClickListener.lastItemClickTime = 0;
    }

    /** Creates and shows the activity; reset() takes it down. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent);
        built.add(activity);
        return activity.setup().get();
    }

    /** The activity goes to the background, its state saved, runs the main looper there, and comes back. */
    public static void toTheBackgroundAndBack(Activity activity) {
        for (ActivityController<?> controller : built) {
            if (controller.get() == activity) {
                controller.pause().saveInstanceState(new Bundle()).stop();
                idle();
                controller.start().resume();
            }
        }
    }

    public static MainActivity signIn() throws InterruptedException {
        return signIn("merchant", "Merchant1!");
    }

    public static MainActivity signIn(String user, String password) throws InterruptedException {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("INTENTEXTRA_DONT_ANIMATE", true));
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
        login.findViewById(R.id.login_button_login).performClick();
        MainActivity home = start(MainActivity.class, nextStarted(login));
        idle();
        return home;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs the main looper, with real time for the app's worker threads (the SDK, the gateway stand-in, loaders),
     * until the condition holds; fails after a minute.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("waited a minute", condition.getAsBoolean());
    }

    /** Runs the main looper until the activity started the next one (login and logout work off the main thread). */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** Opens the drawer's screen of that class. */
    public static void open(MainActivity home, Class<?> screenClass) {
        ListView drawer = home.findViewById(R.id.navigationdrawer_list);
        for (int row = 0; row < drawer.getCount(); row++) {
            if (((FragmentDescriptor) drawer.getItemAtPosition(row)).fragmentClass == screenClass) {
                shadowOf(drawer).performItemClick(row);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row for " + screenClass.getSimpleName());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        home = signIn();
        assertTrue(screen() instanceof NewSaleFragment);

        open(home, HistoryFragment2.class);
        assertTrue(screen() instanceof HistoryFragment2);
        assertEquals(((HistoryFragment2) screen()).getScreenTitle(home), home.getSupportActionBar().getTitle());

        open(home, SettingsFragment.class);
        assertTrue(screen() instanceof SettingsFragment);
        // a drawer screen replaces the one before it, so back has nothing to return to
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void logoutFromTheDrawerReturnsToLogin() throws Exception {
        home = signIn();
        home.findViewById(R.id.navigationdrawer_button_logout).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_positive).performClick();

        Intent login = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(false, login.getBooleanExtra("session_expired", false));
        assertTrue(home.isFinishing());
    }

    @Test
    public void inactivityEndsTheSession() throws Exception {
        home = signIn();
        // the test stands in for the timer's ticks
        home.sessionTimer.cancel();
        int timeoutMinutes = home.getTransaction().getSessionTimeout().value;
        home.uiState.retries = timeoutMinutes * 60 - 1;
        new SessionTimerTask(home).run();
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        new SessionTimerTask(home).run();
        Intent login = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("session_expired", false));
    }
}
