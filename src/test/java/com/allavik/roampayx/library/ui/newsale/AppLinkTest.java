/*
 * Runs app-link sales end to end under Robolectric. request() builds AppLinkLoginActivity from a
 * VIEW URI whose last path segment holds the parameters. startSale() polls for the AppLinkActivity
 * intent the login starts and launches it, and finishSale() hands the sale's result back to the
 * login, whose own result returned() reads as JSON. Every activity built through start() is kept
 * in a list, so tearDown can take it through pause, stop and destroy before resetting the session,
 * paired readers, USB state and StandInReader fields the tests change. Tests that use a reader
 * call pace(), which keeps the main looper in step with real time for the reader's threads and
 * timeouts.
 */
package com.allavik.roampayx.library.ui.newsale;

import app.payment.tender.SignatureFragment;
import android.widget.ListView;
import app.payment.tender.CardTenderFragment;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.click;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.settle;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.text;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.login.AppLinkLoginActivity;
import com.alnolix.mpos.sdk.jni.GatewayWebServer;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.landicorp.emv.comm.api.StandInReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.payment.FieldRule;
import app.device.PairedReaderRegistry;
import app.device.UsbDeviceMonitor;
import app.device.UsbReaderHelper;
import app.main.PaymentApplication;
import app.firsttimesetup.SessionManager;
import app.payment.tender.KeyedPaymentFragment;
import app.payment.tender.PaymentCashFragment;
import app.payment.tender.PaymentSummaryFragment;
import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.settings.flags.ComponentState;
import app.settings.peripherals.ConnectNewReaderFragment;
import app.terminal.config.TerminalConfig;

/**
 * Sales another app asks for with a VIEW intent (AppLinkLoginActivity, then AppLinkActivity), signed in with the
 * security tokens of the gateway stand-in (stubs/accounts.properties): merchant's results go back as JSON, shop's are
 * posted to its callback URL on the local web server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    /**
     * The Robolectric application, used to grant permissions, send broadcasts and reach
     * UsbManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each request(), so a test that makes two requests reads the later one.
     */
    private AppLinkLoginActivity login;
    /**
     * Null until startSale() finds the intent; finishSale() passes it back as the request the
     * result answers.
     */
    private Intent saleIntent;
    private AppLinkActivity sale;
    /** The activities started, ended as the system ends them once the test is over. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() throws InterruptedException {
        // Each activity is brought down before the shared state below is reset.
        for (ActivityController<?> activity : started) {
            activity.pause().stop().destroy();
        }
        MainActivityTest.reset();
        // These statics hold the session, the paired readers and the USB handle across activities.
        // Clearing them lets the next test start with none.
        SessionManager.instance = null;
        PairedReaderRegistry.INSTANCE.pairedReaders = null;
        UsbDeviceMonitor.INSTANCE.isStarted = false;
        UsbReaderHelper.INSTANCE.usbHandle = null;
        // Restores the serial number the reader-login tests change.
        StandInReader.serialNumber = "MOB30000001";
        StandInReader.removeCard();
        // The release is followed by settle(), so it completes on the looper before NativeHelper
        // releases the device.
        PaymentApplication.instance.sdk.deviceConfig.releaseReader(null);
        settle();
        NativeHelper.releaseDevice();
    }

    /** Another app's VIEW intent carrying the request in the URI's last path segment. */
    private void request(String uri) throws InterruptedException {
        // Granted before the activity is built, since setup() then runs the activity through
        // onCreate to onResume at once.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        login = start(Robolectric.buildActivity(AppLinkLoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))));
        // Lets the login parse the request and receive the sign-in answer before the test looks
        // for dialogs or started activities.
        settle();
    }

    private <T extends Activity> T start(ActivityController<T> activity) {
        started.add(activity);
        // setup() runs create, start, postCreate and resume; visible() attaches the window, so
        // views can be clicked and dialogs found.
        return activity.setup().visible().get();
    }

    /** The sale the login started, once signed in. */
    private View startSale() throws InterruptedException {
        // Up to 100 settle rounds; the intent appears only after the sign-in answer arrives.
        for (int i = 0; i < 100 && saleIntent == null; i++) {
            settle();
            // getNext takes the intent off the queue, so it is read once and kept in the field.
            saleIntent = shadowOf(login).getNextStartedActivity();
        }
        sale = start(Robolectric.buildActivity(AppLinkActivity.class, saleIntent));
        settle();
        return screen().getView();
    }

    private Fragment screen() {
        return sale.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** The dialog opened last by the activity. */
    private static View dialog(FragmentActivity activity) {
        // Keeps the last DialogFragment in the manager's list, taken as the one on top.
        DialogFragment top = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                top = (DialogFragment) fragment;
            }
        }
        // The decor view holds both the title and the buttons, so helpers can find either by id.
        return top.getDialog().getWindow().getDecorView();
    }

    /** The sale's result goes to the login screen, which hands its own to the calling app. */
    private void finishSale() {
        // The sale must have finished before its result is forwarded.
        assertTrue(sale.isFinishing());
        // Activities built separately do not pass results to each other, so the shadow delivers
        // the sale's code and intent to the login as the result for saleIntent.
        shadowOf(login).receiveResult(saleIntent, shadowOf(sale).getResultCode(), shadowOf(sale).getResultIntent());
    }

    /** The first transaction of the JSON the calling app got. */
    private JSONObject returned() throws Exception {
        // The calling app's answer is an OK result whose JSON extra holds a transactions array;
        // tests read only its first entry.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        return new JSONObject(shadowOf(login).getResultIntent().getStringExtra("INTENTEXTRA_APPLINKRESPONSEJSON"))
                .getJSONArray("transactions").getJSONObject(0);
    }

    /**
     * Types a full card with expiry, CVV and ZIP, then signs, because the keyed flow goes on to
     * the signature screen.
     */
    private void keyCard(View keyed) throws InterruptedException {
        type(keyed, R.id.paymentcard_edittext_cardnumber, "4111111111111111");
        type(keyed, R.id.paymentcard_edittext_expdate, "1230");
        type(keyed, R.id.paymentcard_edittext_cvv, "123");
        type(keyed, R.id.paymentcard_edittext_zipcode, "02139");
        click(keyed, R.id.paymentinputkeyed_button_next);
        // Done needs a signature, so a down, move and up event draw a stroke across the pad.
        View pad = screen().getView().findViewById(R.id.paymentsignature_signature);
        // All three events share the down time t, with event times 0, 5 and 10 ms after it.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 120, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 200, 20, 0));
        click(screen().getView(), R.id.paymentsignature_button_done);
    }

    @Test
    public void cashSaleHandsItsResultBackToTheCaller() throws Exception {
        // The amount is in cents, so 1250 is shown as USD12.50; the '+' in the notes decodes to a
        // space, giving "Table 4".
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=1250&tendertype=Cash&invoiceid=INV1001"
                + "&transactionnotes=Table+4&customreferencenumber=REF-77");
        View cash = startSale();
        assertTrue(screen() instanceof PaymentCashFragment);
        assertEquals("USD12.50", text(cash, R.id.fragment_payment_cash_textview_total));
        // 2000 received is 20.00 handed over against the 12.50 due.
        type(cash, R.id.paymentcash_edittext_received, "2000");
        click(cash, R.id.paymentcash_button_next);
        click(screen().getView(), R.id.paymentreceipt_button_noreceipt);
        assertTrue(screen() instanceof PaymentSummaryFragment);
        // The summary's new-sale button ends the app-link sale and sets its result.
        click(screen().getView(), R.id.fragment_summary_newsale_button);

        finishSale();
        JSONObject result = returned();
        assertEquals("0", result.getString("responseCode"));
        // authorizedAmount comes back in cents, as the request sent it.
        assertEquals(1250, result.getInt("authorizedAmount"));
        assertEquals("CashSale", result.getString("transactionType"));
        assertEquals("INV1001", result.getString("invoiceNumber"));
        assertEquals("Table 4", result.getString("transactionNotes"));
        assertEquals("REF-77", result.getString("customReference"));
    }

    @Test
    public void keyedSaleIsPostedToTheCallbackUrlAgainAfterAFailedPost() throws Exception {
        // The local web server records each callback POST, so it starts before the request is
        // made.
        GatewayWebServer.start();
        request("roampayx://applink/authtoken=AL-shop-4X9K&amount=2500&tip=300&tax=8.875&tendertype=Keyed&invoiceid=INV2002");
        View keyed = startSale();
        assertTrue(screen() instanceof KeyedPaymentFragment);
        // the request's tax is in its amount; its tip comes on top
        assertEquals("USD28.00", text(sale.getWindow().getDecorView(), R.id.menu_action_item_cart_total_text));
        keyCard(keyed);
        click(screen().getView(), R.id.paymentreceipt_button_noreceipt);

        // The real callback URL is kept, and the config is pointed at /nowhere on the same server,
        // so the first post fails.
        TerminalConfig config = sale.getTransaction();
        String callbackUrl = config.getDeeplinkCallbackUrl().primaryText;
        config.getDeeplinkCallbackUrl().primaryText = "http://127.0.0.1:" + GatewayWebServer.PORT + "/nowhere";
        click(screen().getView(), R.id.fragment_summary_newsale_button);
        // Polls up to 50 settle rounds for the failure dialog's tag.
        for (int i = 0; i < 50 && sale.getSupportFragmentManager().findFragmentByTag("DIALOG_APPLINK_TRANSACTION_CALLBACKURL_POST_FAIL") == null; i++) {
            settle();
        }
        assertEquals(sale.getString(R.string.applink_dialog_postcallbackfail_title), text(dialog(sale), R.id.rpx5_fragment_alert_title));
        // Confirming the failure dialog leaves the sale open on the summary.
        click(dialog(sale), R.id.alert_button_positive);
        assertFalse(sale.isFinishing());

        // back on the summary, its button posts again
        config.getDeeplinkCallbackUrl().primaryText = callbackUrl;
        // With the real URL back in the config, the same button posts a second time.
        click(screen().getView(), R.id.fragment_summary_newsale_button);
        String posted = null;
        // Each round scans every recorded callback and keeps the last one holding the invoice
        // number.
        for (int i = 0; i < 50 && posted == null; i++) {
            settle();
            for (String callback : GatewayWebServer.appLinkCallbacks) {
                posted = callback.contains("INV2002") ? callback : posted;
            }
        }
        // A recorded callback begins with the method, the path and the Secret value for this
        // account; the assertion message shows the whole recording if it fails.
        assertTrue(posted, posted.startsWith("POST /applink/callback Secret=shop-callback-secret "));
        // The JSON body is everything from the first '{'.
        JSONObject transaction = new JSONObject(posted.substring(posted.indexOf('{'))).getJSONArray("transactions").getJSONObject(0);
        // 2500 + 300 tip = 2800; the tax adds nothing on top, as the USD28.00 total shown earlier
        // agrees.
        assertEquals(2800, transaction.getInt("authorizedAmount"));
        assertEquals(300, transaction.getJSONObject("submittedAmount").getInt("tip"));

        // the result went by the callback URL: the caller's intent carries none
        for (int i = 0; i < 50 && !sale.isFinishing(); i++) {
            settle();
        }
        finishSale();
        assertTrue(login.isFinishing());
        // The result went by the callback URL, so the login ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void cancelledSaleReturnsItsCode() throws Exception {
        // A keyed sale of 999 cents; the first back press asks for confirmation.
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=999&tendertype=Keyed");
        startSale();
        sale.onBackPressed();
        settle();
        // The negative button keeps the sale going on the keyed screen.
        click(dialog(sale), R.id.alert_button_negative);
        assertFalse(sale.isFinishing());
        assertTrue(screen() instanceof KeyedPaymentFragment);

        sale.onBackPressed();
        settle();
        assertEquals(sale.getString(R.string.applink_dialog_canceltransaction_title), text(dialog(sale), R.id.rpx5_fragment_alert_title));
        // Confirming the cancel finishes the sale, and its code reaches the caller.
        click(dialog(sale), R.id.alert_button_positive);
        finishSale();
        assertEquals("4945", returned().getString("responseCode"));
    }

    @Test
    public void malformedRequestListsEachProblemAndReturnsTheErrorCode() throws Exception {
        // Six problems in one request: an amount with a decimal point, a tip that is not a number,
        // tax with four decimals, an invoice id with a hyphen, an unknown login strategy and an
        // unknown tender.
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=12.50&tip=abc&tax=8.8888&invoiceid=INV-100"
                + "&loginstrategy=Bogus&tendertype=Check");
        // The problems appear together in one dialog's message, so each one's text is searched for
        // in it.
        String message = text(dialog(login), R.id.rpx5_fragment_alert_message);
        for (int problem : new int[]{R.string.applink_dialog_invalidinputdata_message_loginstrategy,
                R.string.applink_dialog_invalidinputdata_message_subtotal, R.string.applink_dialog_invalidinputdata_message_invoiceid,
                R.string.applink_dialog_invalidinputdata_message_tendertype}) {
            assertTrue(message, message.contains(login.getString(problem)));
        }
        // These two lines are formatted with numbers, 10000000 for the tip and 3 for the tax's
        // decimals. The test builds the same text to match them.
        assertTrue(message, message.contains(login.getString(R.string.applink_dialog_invalidinputdata_message_tip, 10000000)));
        assertTrue(message, message.contains(login.getString(R.string.applink_dialog_invalidinputdata_message_tax, 3)));
        // A malformed request starts no sale.
        assertNull(shadowOf(login).getNextStartedActivity());

        click(dialog(login), R.id.alert_button_positive);
        assertEquals("4999", returned().getString("responseCode"));
    }

    @Test
    public void requestRules() {
        // create() alone builds the activity without starting or resuming it; the bare URI carries
        // no parameters, and parseIntent is then called directly for each case.
        AppLinkLoginActivity parser = Robolectric.buildActivity(AppLinkLoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("roampayx://applink"))).create().get();
        // Traced from the rows: amount must be from 1 to 10000000, so 0, 10000001 and 3000000000
        // (beyond int range) are refused. A tip needs an amount, and an empty tip is taken. Tax
        // may go up to 100 with at most three decimals, so 100.5 and "8." are refused. An invoice
        // id may have up to 15 characters, and 16 are refused. A custom reference takes a hyphen
        // but not an underscore, notes refuse the percent-encoded accented letters, and an empty
        // key is refused.
        String[][] cases = {
                // request, taken
                {"amount=0", "false"}, {"amount=1", "true"}, {"amount=10000000", "true"}, {"amount=10000001", "false"}, {"amount=3000000000", "false"},
                {"tip=5", "false"}, {"amount=-5", "false"}, {"amount=5&tip=", "true"}, {"amount=5&tip=10000000", "true"},
                {"amount=5&tip=10000001", "false"}, {"amount=5&tax=8.875", "true"}, {"amount=5&tax=100", "true"},
                {"amount=5&tax=100.5", "false"}, {"amount=5&tax=1000", "false"}, {"amount=5&tax=8.", "false"},
                {"amount=5&invoiceid=ABCDEFGHIJ12345", "true"}, {"amount=5&invoiceid=ABCDEFGHIJ123456", "false"},
                {"amount=5&customreferencenumber=AB-12", "true"}, {"amount=5&customreferencenumber=AB_12", "false"},
                {"amount=5&transactionnotes=Two+words", "true"}, {"amount=5&transactionnotes=%C3%A9t%C3%A9", "false"},
                {"amount=5&loginstrategy=readerserialnumber", "true"}, {"amount=5&loginstrategy=Normal", "true"},
                {"amount=5&tendertype=KeyedOnPinPad", "true"}, {"amount=5&tendertype=Check", "false"}, {"=5", "false"},
        };
        for (String[] c : cases) {
            // Reset before each case, so a true left by the case before cannot pass for this one.
            parser.pendingStart = false;
            parser.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("roampayx://applink/" + c[0])));
            assertEquals(c[0], Boolean.parseBoolean(c[1]), parser.pendingStart);
        }
        // "card" in any case is the Credit tender; a request without a strategy is a normal login
        parser.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("roampayx://applink/Amount=5&TenderType=CARD")));
        assertEquals("Credit", parser.intentParams.get("tendertype"));
        assertEquals("Normal", parser.intentParams.get("loginstrategy"));
    }

    @Test
    public void resultRules() throws Exception {
        // Two raw responses, one JSON and one not; only the JSON one becomes a transaction, so the
        // array has length 1.
        ArrayList<String> responses = new ArrayList<>(Arrays.asList("{\"responseCode\":\"0\",\"cardholderName\":\"A B\","
                + "\"redactedCardNumber\":\"****1111\",\"authCode\":\"42\"}", "not json"));
        // With an empty last value, no customReference key is written.
        JSONArray all = AppLinkActivity.buildTransactionResponses(responses, new FieldRule("Notes", "INV7", true, ""),
                CallbackType.NativeApp, DataField.Unknown);
        assertEquals(1, all.length());
        assertEquals("INV7", all.getJSONObject(0).getString("invoiceNumber"));
        assertEquals("Notes", all.getJSONObject(0).getString("transactionNotes"));
        assertFalse(all.getJSONObject(0).has("customReference"));
        assertEquals("A B", all.getJSONObject(0).getString("cardholderName"));
        // a query string carries only the response field the merchant chose among the data fields
        JSONObject query = AppLinkActivity.buildTransactionResponses(responses, new FieldRule(null, null, true, null),
                CallbackType.QueryStringCallbackUrl, DataField.RedactedCardNumber).getJSONObject(0);
        assertFalse(query.has("cardholderName"));
        assertEquals("****1111", query.getString("redactedCardNumber"));
        assertEquals("42", query.getString("authCode"));

        // a merchant whose results go by the browser: the callback URL with the response in Base64
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=700&tendertype=Cash");
        startSale();
        // The running sale's config is switched to the query-string callback before cancelling, so
        // the cancel result is built as a URI.
        sale.getTransaction().configs.put(TerminalConfig.ConfigKey.DEEPLINK_BEHAVIOR,
                new ComponentState(CallbackType.QueryStringCallbackUrl, DataField.Unknown));
        sale.getTransaction().getDeeplinkCallbackUrl().primaryText = "https://shop.example/done";
        // onCancel2 opens the cancel dialog; confirming it below sets the result.
        sale.onCancel2();
        settle();
        click(dialog(sale), R.id.alert_button_positive);
        String uri = shadowOf(sale).getResultIntent().getStringExtra("INTENTEXTRA_APPLINKRESPONSEURI");
        assertTrue(uri, uri.startsWith("https://shop.example/done?TransactionResponse="));
        // The TransactionResponse parameter is the JSON in Base64; flag 0 is Base64.DEFAULT.
        String response = new String(Base64.decode(Uri.parse(uri).getQueryParameter("TransactionResponse"), 0));
        assertEquals("4945", new JSONObject(response).getJSONArray("transactions").getJSONObject(0).getString("responseCode"));

        finishSale();
        // The login opens the callback URI with a VIEW intent and finishes with RESULT_CANCELED,
        // since the intent itself carries no result.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(uri, browser.getData().toString());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void refusedLoginAndATenderTheMerchantDoesNotTakeEndTheRequest() throws Exception {
        // The token matches no account, so the login is refused with 4999.
        request("roampayx://applink/authtoken=AL-unknown&amount=700");
        assertEquals(login.getString(R.string.applink_dialog_invalidlogin_title), text(dialog(login), R.id.rpx5_fragment_alert_title));
        click(dialog(login), R.id.alert_button_positive);
        assertEquals("4999", returned().getString("responseCode"));

        // A second request builds a fresh login; this account does not take Debit, so the request
        // ends with 4993 and no sale.
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=700&tendertype=Debit");
        assertEquals(login.getString(R.string.applink_dialog_invalidtendertype_title), text(dialog(login), R.id.rpx5_fragment_alert_title));
        click(dialog(login), R.id.alert_button_positive);
        assertEquals("4993", returned().getString("responseCode"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The main looper keeping pace with real time, for the reader's own threads and timeouts. */
    private static void pace(long ms) throws InterruptedException {
        // Loops until the wall-clock end, advancing the looper 20 ms for each 20 ms of sleep, so
        // timeouts posted to it fire about on time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A USB reader of the reader stand-in with the serial number is attached. */
    private void attachUsbReader(String serial) throws InterruptedException {
        // Set before the reader connects, since the reader reports its serial number while
        // connecting.
        StandInReader.serialNumber = serial;
        // the USB dialog shows, then the reader is plugged in
        login.findViewById(R.id.settings_connectnewreader_button_usb).performClick();
        // 600 ms lets the USB dialog come up before the device appears.
        pace(600);
        // A UsbDevice made through the shadow, with its name, vendor id 9969 and an empty
        // configuration list set by reflection.
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(reader, "mVendorId", 9969);
        ReflectionHelpers.setField(reader, "mConfigurations", new UsbConfiguration[0]);
        // true grants permission for the device, so the app can open it without asking.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        // the reader connects and tells its serial number; the login follows
        for (int i = 0; i < 100 && shadowOf(login).peekNextStartedActivity() == null
                && login.getSupportFragmentManager().findFragmentByTag("DIALOG_APPLINK_LOGIN_PRECONDITIONS_NOT_MET") == null; i++) {
            // Up to 100 rounds of 100 ms; the loop ends early once the login starts the sale or
            // shows its preconditions dialog.
            pace(100);
        }
    }

    @Test
    public void readerSerialModeSignsInTheUserTheReaderIsGivenTo() throws Exception {
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=500&tendertype=Cash&loginstrategy=ReaderSerialNumber");
        // no reader attached or paired: the ways of connecting one
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.activity_main_container) instanceof ConnectNewReaderFragment);
        // The same serial as the StandInReader default set in tearDown.
        attachUsbReader("MOB30000001");
        startSale();
        assertTrue(screen() instanceof PaymentCashFragment);
        // The session's user is the one the reader's serial maps to.
        assertEquals("merchant", sale.getUserSession().userName);
        assertEquals("USD5.00", text(screen().getView(), R.id.fragment_payment_cash_textview_total));
    }

    @Test
    public void readerSerialModeRefusesAReaderNotGivenToTheMerchant() throws Exception {
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=500&tendertype=Cash&loginstrategy=ReaderSerialNumber");
        // A serial given to no user of this token, so the login is refused and no sale starts.
        attachUsbReader("MOB39999999");
        assertEquals(login.getString(R.string.applink_dialog_invalidlogin_title), text(dialog(login), R.id.rpx5_fragment_alert_title));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void creditRequestTakesAChipCardWithTheApplicationPicked() throws Exception {
        request("roampayx://applink/authtoken=AL-merchant-7Q2M&amount=750&tendertype=Credit&loginstrategy=ReaderSerialNumber");
        attachUsbReader("MOB30000001");
        startSale();
        assertTrue(screen() instanceof CardTenderFragment);
        StandInReader.present("chip", "4111111111111111", "1230");
        // Waits up to 150 rounds of 100 ms for the application-selection dialog.
        for (int i = 0; i < 150 && sale.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_SELECTION") == null; i++) {
            pace(100);
        }
        // Row 1 picks the second application, which this card approves.
        shadowOf((ListView) dialog(sale).findViewById(R.id.newsale_applicationselection_dialog_aid_list)).performItemClick(1);
        for (int i = 0; i < 150 && !(screen() instanceof SignatureFragment); i++) {
            pace(100);
        }
        assertTrue(sale.getSale().isApproved());
    }
}
