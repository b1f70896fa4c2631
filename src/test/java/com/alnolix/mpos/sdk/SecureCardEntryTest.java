/*
 * Robolectric test of secure card entry. It logs in, builds an SCEActivity intent for a USD15.25
 * credit sale, and starts the activity twice, once with a card number the gateway declines and
 * once with one it approves. charge waits for the activity's WebView to get its page and reads a
 * key reference out of the page's script. It then calls the page's "Android" JavaScript bridge as
 * the page's Charge would, waits for the activity to finish, and returns the intent the activity
 * handed back. The gateway web server must be started, and the user logged in, before the activity
 * runs.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.GatewayWebServer;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Secure card entry as README's example starts it: the gateway's page, the card typed there, the result handed back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureCardEntryTest {

    /** The page's Charge: its script hands the card and its key reference to the "Android" bridge; returns the result. */
    private static Intent charge(ActivityController<SCEActivity> sce, String pan) throws Exception {
        // The page arrives through loadDataWithBaseURL, so the wait polls until the shadow has
        // recorded that data, for up to about 5 s.
        WebView page = sce.get().findViewById(R.id.wv_secure_card_entry);
        for (int i = 0; i < 500 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The key reference is the quoted text after "value, '" up to the closing "')" in the page
        // script. If the pattern does not match, find() returns false and group(1) throws
        // IllegalStateException.
        Matcher keyRef = Pattern.compile("value, '([^']+)'\\)").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        keyRef.find();
        ((SCEFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).chargeNow(pan, "", "1230", keyRef.group(1));
        // The bridge call ends asynchronously, and the activity finishes only after the result is
        // set, so the loop waits for isFinishing().
        for (int i = 0; i < 500 && !sce.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The result code is fixed at PAYMENT_RESULT; success or failure is carried by the
        // response code inside the intent.
        assertEquals(SCEActivity.PAYMENT_RESULT, shadowOf(sce.get()).getResultCode());
        return shadowOf(sce.get()).getResultIntent();
    }

    @Test
    public void theCardTypedOnTheGatewaysPageIsChargedAndTheResultGoesBack() throws Exception {
        // The web server is started before initialize and login, which the activity's page depends
        // on.
        GatewayWebServer.start();
        Ingenico ingenico = Ingenico.getInstance();
        ingenico.initialize(RuntimeEnvironment.getApplication(), "https://mcm.payments.example", "merchant", "Merchant1!");
        AtomicReference<UserProfile> login = new AtomicReference<>();
        ingenico.user().login("merchant", "Merchant1!", (code, profile) -> login.set(profile));
        // The login result is only awaited, not checked; the charges below depend on the session
        // being open.
        SdkSaleChainTest.await(login);

        // 1525 cents is USD15.25. The same intent starts both activities, so each charge uses the
        // same request.
        Intent request = SCEActivity.createIntent(RuntimeEnvironment.getApplication(), new SCECreditSaleTransactionRequest(
                new Amount("USD", 1525), null, null, null, null, null, null, null, null, null, null, null));
        // a card number whose check digit is wrong is declined
        Intent declined = charge(Robolectric.buildActivity(SCEActivity.class, request).setup(), "4111111111111112");
        // -1 is only the default when the extra is missing. The declined charge must report 7014.
        assertEquals(7014, declined.getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));

        Intent approved = charge(Robolectric.buildActivity(SCEActivity.class, request).setup(), "4111111111111111");
        assertEquals(0, approved.getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));
        // An approved charge also carries the full TransactionResponse as a Parcelable extra, with
        // the amount authorized in cents.
        TransactionResponse sale = approved.getParcelableExtra(SCEActivity.PAYMENT_RESPONSE);
        assertEquals(TransactionType.CreditSale, sale.getTransactionType());
        assertEquals(Integer.valueOf(1525), sale.getAuthorizedAmount());
    }
}
