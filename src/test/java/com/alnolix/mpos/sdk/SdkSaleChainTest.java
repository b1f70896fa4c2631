/*
 * Robolectric test of one whole SDK session against the gateway. The steps are initialize, a
 * refused and then an accepted login, a cash sale, a keyed sale, a partial refund of that sale,
 * the transaction history, logoff, and a sale attempted after logoff. Every SDK call answers
 * through a callback that fills an AtomicReference. await pumps the main looper until that
 * reference is set, and transact builds the callback for transaction calls. Later steps need the
 * ids returned by earlier ones, so the calls must run in this order.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's own calls, from initialize to logoff, answered by the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkSaleChainTest {

    /** Runs the main looper, where results are posted, until the callback has answered. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s in all. On timeout the result is
        // still null and is returned as is, so the caller fails on the null. A callback that sets
        // null looks the same as a timeout.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    static Object[] transact(java.util.function.Consumer<TransactionCallback> call) throws InterruptedException {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        // Only done records anything. Progress updates are ignored, and an application selection
        // request is never answered, so a flow that asks for one would time out in await.
        call.accept(new TransactionCallback() {
            @Override
            public void updateProgress(Integer progressCode, String extraMessage) {
            }

            @Override
            public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback callback) {
            }

            @Override
            public void done(Integer responseCode, TransactionResponse response) {
                // The response code and the response are stored together as one array, so a single
                // non-null check covers both.
                result.set(new Object[]{responseCode, response});
            }
        });
        return await(result);
    }

    @Test
    public void cashAndKeyedSalesARefundAndTheirHistory() throws Exception {
        Ingenico ingenico = Ingenico.getInstance();
        ingenico.initialize(RuntimeEnvironment.getApplication(), "https://mcm.payments.example", "merchant", "Merchant1!");

        AtomicReference<Object[]> refused = new AtomicReference<>();
        // A wrong password returns code 2013 and no profile. Both arrive in the callback rather
        // than as an exception.
        ingenico.user().login("merchant", "wrong", (code, profile) -> refused.set(new Object[]{code, profile}));
        assertEquals(2013, await(refused)[0]);
        assertNull(refused.get()[1]);

        AtomicReference<UserProfile> login = new AtomicReference<>();
        ingenico.user().login("merchant", "Merchant1!", (code, profile) -> login.set(profile));
        assertEquals("merchant", await(login).getUserInfo().getUserName());
        assertEquals(false, login.get().getUserInfo().getAccountFlags().isAcceptTermsAndConditionsRequired());

        // 1000 minor units of USD is 10.00. Code 0 together with an Approved response code marks
        // success.
        Object[] cash = transact(cb -> ingenico.payment().processCashTransaction(new CashSaleTransactionRequest(new Amount("USD", 1000), false), cb));
        assertEquals(0, cash[0]);
        TransactionResponse cashSale = (TransactionResponse) cash[1];
        assertEquals(TransactionType.CashSale, cashSale.getTransactionType());
        assertEquals(TransactionResponseCode.Approved, cashSale.getTransactionResponseCode());
        assertNotNull(cashSale.toJSON());

        // The number is given with spaces. The response still shows it redacted down to its last
        // four digits, so the spaces are accepted.
        Card visa = new Card("4111 1111 1111 1111", "1230", "02139", "123", POSEntryMode.Keyed);
        Object[] keyed = transact(cb -> ingenico.payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(visa, new Amount("USD", 2500), false), cb));
        assertEquals(0, keyed[0]);
        TransactionResponse keyedSale = (TransactionResponse) keyed[1];
        assertEquals(CardType.Visa, keyedSale.getCardType());
        assertEquals("************1111", keyedSale.getRedactedCardNumber());
        assertEquals(Integer.valueOf(2500), keyedSale.getAuthorizedAmount());

        // The refund points at the keyed sale's transaction id and returns 500 of its 2500.
        Object[] refund = transact(cb -> ingenico.payment().processCreditRefundTransaction(
                new CreditRefundTransactionRequest(keyedSale.getTransactionId(), new Amount("USD", 500), null, null), cb));
        assertEquals(0, refund[0]);
        assertEquals(TransactionType.CreditRefund, ((TransactionResponse) refund[1]).getTransactionType());

        AtomicReference<List<TransactionHistorySummary>> history = new AtomicReference<>();
        // The query asks for up to 50 rows on page 1, over a date range wide enough to cover every
        // transaction of this test.
        ingenico.user().getTransactionHistory(new TransactionQuery(null, null, 50, 1, "01/01/1970", "12/31/2099", null, null, null, null),
                (code, total, transactions) -> history.set(transactions));
        List<TransactionHistorySummary> rows = await(history);
        // newest first; earlier rows may come from other tests of the same account
        assertEquals(TransactionType.CreditRefund, rows.get(0).getTransactionType());
        // The refund row links back to the keyed sale. The three newest rows come in the reverse
        // order of creation: refund, keyed sale, cash sale.
        assertEquals(keyedSale.getTransactionId(), rows.get(0).getOriginalTransactionId());
        assertEquals(keyedSale.getTransactionId(), rows.get(1).getTransactionId());
        assertEquals(cashSale.getTransactionId(), rows.get(2).getTransactionId());

        AtomicReference<Integer> logoff = new AtomicReference<>();
        // Logoff answers 0. A cash sale attempted afterwards is refused with 4995 through the same
        // done callback.
        ingenico.user().logOff(logoff::set);
        assertEquals(Integer.valueOf(0), await(logoff));
        Object[] afterLogoff = transact(cb -> ingenico.payment().processCashTransaction(new CashSaleTransactionRequest(new Amount("USD", 100), false), cb));
        assertEquals(4995, afterLogoff[0]);
    }
}
