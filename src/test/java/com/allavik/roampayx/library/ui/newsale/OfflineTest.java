/*
 * Runs a cash sale with the connection turned off, checks that it is stored, then adds a second
 * stored sale through the SDK with NativeHelper.daysBack set to 8. It then reconnects, signs in
 * again and uploads the store from the history screen. network() switches the connection by
 * setting the ConnectivityManager shadow's active network and broadcasting the change. tearDown
 * turns the connection back on, zeroes daysBack and takes the screens down through
 * MainActivityTest.reset(). The SDK's store outlives the test, so the test deletes the refused
 * sale itself before it ends.
 */
package com.allavik.roampayx.library.ui.newsale;

import static com.allavik.roampayx.library.ui.newsale.TenderTest.click;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.settle;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.text;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.allavik.player.android.threex.R;

import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.common.util.CommonUtils;
import app.history.dialog.detail.HistoryFragment;
import app.history.dialog.detail.HistoryFragment2;
import app.payment.tender.PaymentSummaryFragment;
import device.pairing.PairedDeviceStore;

import java.util.ArrayList;
import java.util.List;

/** Store and forward: sales taken offline from the sale screens, uploaded once online again. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void tearDown() {
        // The connection, the day shift and the screens all outlive the test, so each is put back
        // before the next test starts.
        network(true);
        NativeHelper.daysBack = 0;
        MainActivityTest.reset();
    }

    private static void network(boolean on) {
        // Offline is a null active network rather than a disconnected one; online is a connected
        // Wi-Fi network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // Changing the shadow alone reaches no receiver in the app, so the change is also
        // broadcast, with EXTRA_NO_CONNECTIVITY set to the inverse of on. Idling lets the
        // receivers handle it before the caller goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        MainActivityTest.idle();
    }

    /**
     * Looked up on each call, because every screen change puts a new fragment in the main
     * container.
     */
    private static Fragment screen(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    @Test
    public void aCashSaleTakenOfflineIsStoredAndUploadedAndAStaleOneIsRefused() throws Exception {
        // The first sign-in happens while still online, since the tenders shown offline come from
        // the profile that sign-in saved.
        MainActivityTest.signIn();
        network(false);
        MainActivity home = TenderTest.picker("1357");
        // the merchant's tenders come from the profile saved online; keyed is off offline
        View picker = screen(home).getView();
        assertTrue(picker.findViewById(R.id.choosetender_button_cash).isEnabled());
        assertFalse(picker.findViewById(R.id.choosetender_button_keyed).isEnabled());
        // The disabled keyed tender shows the not-available-offline message in its place.
        assertEquals(home.getString(R.string.notavailableoffline_alert_message), text(picker, R.id.choosetender_disabledmessage_keyed));

        // The customer pays 2000 against the 1357 sale and takes no receipt; with no connection
        // the summary header shows the stored label.
        click(picker, R.id.choosetender_button_cash);
        type(screen(home).getView(), R.id.paymentcash_edittext_received, "2000");
        click(screen(home).getView(), R.id.paymentcash_button_next);
        click(screen(home).getView(), R.id.paymentreceipt_button_noreceipt);
        assertTrue(screen(home) instanceof PaymentSummaryFragment);
        assertEquals(home.getString(R.string.paymentsummary_label_stored), text(screen(home).getView(), R.id.fragment_summary_header_text_view));

        // a sale the device stored eight days ago, past the gateway's window
        NativeHelper.daysBack = 8;
        // A one-element array lets the anonymous callback hand its response back to the test body.
        TransactionResponse[] stale = {null};
        Ingenico.getInstance().storeAndForward().processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(
                new Amount("USD", 321, 321, 0, 0, null, 0), null, null, null, null, null, null, null, false, null, false),
                new TransactionCallback() {
                    public void updateProgress(Integer progressCode, String message) {
                    }

                    public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
                    }

                    // Only done is used; its response supplies the client transaction id that the
                    // upload check and the cleanup need.
                    public void done(Integer code, TransactionResponse response) {
                        stale[0] = response;
                    }
                });
        settle();
        // Put back right after the store call, so the sign-in and the upload below carry no day
        // shift.
        NativeHelper.daysBack = 0;

        network(true);
        // A fresh sign-in with the connection back gives a new home screen; the earlier one stays
        // in the built list for reset() to take down.
        home = MainActivityTest.signIn();
        MainActivityTest.open(home, HistoryFragment2.class);
        HistoryFragment list = ((HistoryFragment2) screen(home)).getListFragment();
        // the stored list, and its Upload
        MainActivityTest.unthrottle();
        list.filterButton.performClick();
        settle();
        // The filter dialog is found by its fragment tag, and the row at position 2 of its list is
        // clicked.
        shadowOf((ListView) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FilterDialog")).getView()
                .findViewById(R.id.history_list)).performItemClick(2);
        settle();
        MainActivityTest.unthrottle();
        list.uploadButton.performClick();
        // Upload works off the main thread, so this settles up to 100 times until the
        // STORED_TXN_ERRORS key appears. The preferences file is chosen by the username held in
        // PairedDeviceStore.
        for (int i = 0; i < 100 && !CommonUtils.getPreferences(PairedDeviceStore.getString2("username", "")).contains("STORED_TXN_ERRORS"); i++) {
            settle();
        }
        String errors = CommonUtils.getPreferences(PairedDeviceStore.getString2("username", "")).getStringSet("STORED_TXN_ERRORS", null).toString();
        // The refused sale must be listed by its client transaction id together with 0097; if the
        // check fails, its message shows the whole set.
        assertTrue(errors, errors.contains(stale[0].getClientTransactionId()) && errors.contains("0097"));
        // the refused sale stays stored, the other one left the store
        List<Integer> amounts = new ArrayList<>();
        // The callback adds each stored sale's total to amounts; the settle() after it lets the
        // callback run before the check.
        Ingenico.getInstance().storeAndForward().getStoredTransactions(true, (rc, total, stored) -> {
            for (StoredTransactionSummary summary : stored) {
                amounts.add(summary.getAmount().getTotal());
            }
        });
        settle();
        assertTrue(amounts.toString(), amounts.contains(321) && !amounts.contains(1357));
        // the store is shared with the other tests
        Ingenico.getInstance().storeAndForward().deleteStoredTransactionWithClientTransactionID(stale[0].getClientTransactionId(), rc -> { });
        settle();
    }
}
