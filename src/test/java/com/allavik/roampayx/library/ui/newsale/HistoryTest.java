/*
 * Robolectric tests for the payment history list, its transaction details and their refund, void,
 * receipt and delete actions, the stored-sale upload, and the reporting charts. Each test signs in
 * through MainActivityTest helpers and creates its sales with the payment SDK singleton, using
 * sale or storedSale, both of which block in transact until the SDK's callback returns. It then
 * opens screens on the home activity and waits on their loading flags. openList must run before
 * rowOf, details or filter, which read the list fragment it returns. The home field and the static
 * NativeHelper.daysBack are shared state, and tearDown resets both.
 */
package com.allavik.roampayx.library.ui.newsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.allavik.player.android.threex.R;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.chart.format.ReportingFragment;
import app.common.util.CommonUtils;
import app.data.payment.TransactionRecord;
import app.history.dialog.detail.HistoryDetailsFragment;
import app.history.dialog.detail.HistoryFragment;
import app.history.dialog.detail.HistoryFragment2;
import app.main.PaymentApplication;
import app.roam.types.ServerRequest;
import app.settings.flags.BoolOption;
import app.settings.flags.BooleanQuad;
import app.terminal.config.TerminalConfig;
import app.ui.details.HistoryDetailsAdapter;
import device.pairing.PairedDeviceStore;

/**
 * History and reporting, signed in with accounts of the gateway stand-in; sales go through the
 * payment SDK as the start host's sale step makes them. The stand-in's ledger lasts for the whole
 * run, so each test looks at its own amounts.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Each test assigns this from a sign-in helper, and every screen and dialog helper looks
     * fragments up through it. It must be replaced after the activity is recreated, or lookups go
     * to the destroyed instance.
     */
    private MainActivity home;

    @After
    public void tearDown() {
        // Clears whatever MainActivityTest kept from this test's sign-in, so the next test starts
        // from a fresh login.
        MainActivityTest.reset();
        // If a sale throws before it resets daysBack, this keeps a nonzero value from backdating
        // the next test's sales.
        NativeHelper.daysBack = 0;
    }

    /** A keyed card sale of cents, daysBack days ago, with the customer's receipt address when not null; returns its id. */
    private static String sale(int cents, int daysBack, String email) throws InterruptedException {
        // transact runs while this is set, which dates the sale daysBack days earlier; the header
        // test and the reporting test depend on those dates.
        NativeHelper.daysBack = daysBack;
        String id = transact(false, cents);
        // Reset at once, so the receipt update below and any later sale are dated today.
        NativeHelper.daysBack = 0;
        if (email != null) {
            // A one-element array lets the callback lambda set a flag, since captured locals must
            // be effectively final.
            boolean[] updated = {false};
            // Only the fourth CardholderInfo slot is filled, with the receipt address; the
            // callback ignores its result code, so a failed update still ends the wait.
            Ingenico.getInstance().user().updateTransaction(id, new CardholderInfo(null, null, null, email, null, null, null, null, null, null),
                    null, false, false, rc -> updated[0] = true);
            // Waits so that the details screen opened later already shows the address under its
            // receipt section.
            MainActivityTest.waitFor(() -> updated[0]);
        }
        return id;
    }

    /** A cash sale of cents kept in the store-and-forward store; returns its client id. */
    private static String storedSale(int cents) throws InterruptedException {
        return transact(true, cents);
    }

    /**
     * Both kinds of sale share one Amount and one callback that only records the response. The
     * thread then waits until done has fired and returns the client id for a stored sale, or the
     * gateway transaction id otherwise.
     */
    private static String transact(boolean stored, int cents) throws InterruptedException {
        // Holder written by the callback and polled by waitFor; it stays null until done is
        // called.
        TransactionResponse[] done = {null};
        TransactionCallback callback = new TransactionCallback() {
            public void updateProgress(Integer progressCode, String message) {
            }

            public void applicationSelection(List<ApplicationIdentifier> apps, ApplicationSelectionCallback callback) {
            }

            // The response is kept whatever the code, so a declined sale still ends the wait; a
            // null response would keep the wait going.
            public void done(Integer code, TransactionResponse response) {
                done[0] = response;
            }
        };
        // Amounts are in cents, and the list shows them as decimal strings: 999 appears as "9.99"
        // and 2500 as "25.00".
        Amount amount = new Amount("USD", cents, cents, 0, 0, null, 0);
        if (stored) {
            // The store-and-forward request carries nothing but the amount and stays on the device
            // instead of going to the gateway.
            Ingenico.getInstance().storeAndForward().processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(
                    amount, null, null, null, null, null, null, null, false, null, false), callback);
        } else {
            // Every keyed sale uses the same card, so a search by its last four digits, "1111",
            // matches all of them.
            Ingenico.getInstance().payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                    new Card("4111111111111111", "1230", "02139", "123", POSEntryMode.Keyed), amount, false), callback);
        }
        MainActivityTest.waitFor(() -> done[0] != null);
        // A stored sale is looked up by its client id; a keyed sale by the id the gateway
        // returned.
        return stored ? done[0].getClientTransactionId() : done[0].getTransactionId();
    }

    private HistoryFragment2 history() {
        // The cast fails unless the history screen is the one in the main container, so call this
        // only after openList.
        return (HistoryFragment2) home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    private HistoryFragment openList() throws InterruptedException {
        // Opens the history screen on home and takes its embedded list fragment.
        MainActivityTest.open(home, HistoryFragment2.class);
        HistoryFragment list = history().getListFragment();
        // The first page loads asynchronously; until loading clears, transactions may be empty or
        // stale.
        MainActivityTest.waitFor(() -> !list.loading.get());
        return list;
    }

    /**
     * Scans linearly and returns the first row whose amount matches the formatted string, so with
     * duplicates (such as the many "1.23" sales) it finds the earliest.
     */
    private int rowOf(HistoryFragment list, String amount) {
        for (int row = 0; row < list.transactions.size(); row++) {
            // a stored sale has its amount as authorized only
            if (amount.equals(list.transactions.get(row).totalAmount) || amount.equals(list.transactions.get(row).authorizedAmount)) {
                return row;
            }
        }
        // Throwing AssertionError makes a missing row fail the test instead of returning -1.
        throw new AssertionError("no row of " + amount);
    }

    private HistoryDetailsFragment details(HistoryFragment list, int row) throws InterruptedException {
        list.selectItem(row);
        // The detail fragment appears before its transaction is bound, so both conditions are
        // needed before its buttons or adapter are read.
        MainActivityTest.waitFor(() -> history().getDetailFragment() != null && history().getDetailFragment().transaction != null);
        return history().getDetailFragment();
    }

    private static void click(View view) {
        // MainActivityTest.unthrottle precedes each click made through this helper, and idle
        // follows it, so the work the click posts has run before the next assertion.
        MainActivityTest.unthrottle();
        view.performClick();
        MainActivityTest.idle();
    }

    private View dialog(String tag) {
        // Throws NullPointerException if no dialog with this tag is shown; tags are the ones the
        // screens use when showing each dialog.
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The filter dialog's row: 0 posted, 1 refunds or voids, 2 stored. */
    private void filter(HistoryFragment list, int row) throws InterruptedException {
        click(list.filterButton);
        AdapterView<?> rows = dialog("FilterDialog").findViewById(R.id.history_list);
        // The row is clicked through the ListView shadow, since a plain performClick on the list
        // would not select an item.
        shadowOf((ListView) rows).performItemClick(row);
        MainActivityTest.idle();
        // Choosing a filter reloads the list; waiting on loading keeps assertions off the previous
        // filter's rows.
        MainActivityTest.waitFor(() -> !list.loading.get());
    }

    /** The result dialog's title, which it draws with room for its text. */
    private String resultTitle() {
        TextView title = dialog("dialog_result").findViewById(R.id.actionbar_text_header);
        // Fails when the title's width cannot fit the measured width of "approved", so a clipped
        // title shows up here.
        assertTrue(title.getWidth() > title.getPaint().measureText("approved"));
        return title.getText().toString();
    }

    @Test
    public void theListLoadsFiftyAPageWithAHeaderPerDay() throws Exception {
        home = MainActivityTest.signIn();
        // One sale today and 51 sales forty days back give at least 52 matches, more than the
        // 50-row first page.
        sale(999, 0, null);
        for (int i = 0; i < 51; i++) {
            sale(123, 40, null);
        }
        HistoryFragment list = openList();
        // the end of the first page is in sight, so the second one follows
        ((ListView) list.listView.getWrappedList()).setSelection(49);
        // Waits until every match has been fetched; since the ledger persists across tests,
        // totalMatches may exceed 52.
        MainActivityTest.waitFor(() -> !list.loading.get() && list.transactions.size() == list.totalMatches);
        assertTrue(list.totalMatches > 50);
        assertEquals(2, list.currentPage);
        // a header a day: today's sale and those of 40 days ago fall under different ones
        long today = list.adapter.getHeaderId(rowOf(list, "9.99"));
        long before = list.adapter.getHeaderId(rowOf(list, "1.23"));
        assertNotEquals(today, before);
        // Each "1.23" sale is dated forty days back, so all must share one header.
        for (int row = 0; row < list.transactions.size(); row++) {
            if ("1.23".equals(list.transactions.get(row).totalAmount)) {
                assertEquals(before, list.adapter.getHeaderId(row));
            }
        }
    }

    private static void search(HistoryFragment list, String query) throws InterruptedException {
        list.searchField.setText(query);
        // previousSearch is set only after the fragment has run a search for that text, which
        // marks the filtered rows as ready.
        MainActivityTest.waitFor(() -> query.equals(list.previousSearch));
    }

    @Test
    public void searchMatchesAmountsCardDigitsAndBrandsByPrefix() throws Exception {
        home = MainActivityTest.signIn();
        sale(1234, 0, null);
        sale(5678, 0, null);
        HistoryFragment list = openList();

        // "12.34" is matched against the formatted amount, so only the 1234-cent sale is listed
        // and the empty view is hidden.
        search(list, "12.34");
        assertEquals(1, list.transactions.size());
        assertEquals("12.34", list.transactions.get(0).totalAmount);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        // the card's last digits, and the brand by the start of its name
        for (String query : new String[] {"1111", "vis"}) {
            search(list, query);
            rowOf(list, "12.34");
            rowOf(list, "56.78");
        }
        search(list, "1111");
        for (TransactionRecord row : list.transactions) {
            assertEquals("1111", row.getCardLast4());
        }
        // Brand matching is by prefix only: "isa" falls inside the name but not at its start, so
        // nothing is listed and the empty view shows.
        search(list, "isa");
        assertTrue(list.transactions.isEmpty());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void theListLoadsAgainAfterItWentToTheBackgroundWhileLoading() throws Exception {
        home = MainActivityTest.signIn();
        sale(1717, 0, null);
        HistoryFragment list = openList();
        // a reload is under way when the screen goes to the background; its answer comes meanwhile
        list.loadPage(1, list.filterOptions);
        list.onPause();
        // The wait ends once the transaction manager has a saved response for the GetTransactions
        // request, meaning the answer arrived while paused.
        MainActivityTest.waitFor(() -> PaymentApplication.instance.sdk.transactionManager.getSavedResponse(ServerRequest.GetTransactions) != null);
        list.onResume();
        MainActivityTest.idle();
        // back in front, the list loads again
        list.loadPage(1, list.filterOptions);
        MainActivityTest.waitFor(() -> !list.loading.get());
        rowOf(list, "17.17");
    }

    @Test
    public void detailsShowTheSaleItsOrderSummaryAndWhereItsReceiptWent() throws Exception {
        home = MainActivityTest.signIn();
        sale(2500, 0, "buyer@mail.example");
        HistoryFragment list = openList();
        // details returns once the adapter is bound, so its sections can be read directly.
        HistoryDetailsFragment details = details(list, rowOf(list, "25.00"));

        List<HistoryDetailsAdapter.Section> sections = details.adapter.sections;
        assertEquals(HistoryDetailsAdapter.SectionType.DETAILS, sections.get(0).headerType);
        assertEquals(HistoryDetailsAdapter.SectionType.ORDER_SUMMARY, sections.get(1).headerType);
        // The order summary shows currency code and amount together: 2500 cents in USD is
        // "USD25.00", which also becomes the action bar title.
        assertEquals("USD25.00", ((HistoryDetailsAdapter.TextRow) sections.get(1).rows.get(0)).value);
        assertEquals(HistoryDetailsAdapter.SectionType.RECEIPT, sections.get(2).headerType);
        // The receipt section's first row is titled with the address that sale attached through
        // updateTransaction.
        assertEquals("buyer@mail.example", sections.get(2).rows.get(0).title);
        assertEquals("USD25.00", home.getSupportActionBar().getTitle());
    }

    @Test
    public void aPartialRefundLeavesTheRestAndNoRefundGoesAboveIt() throws Exception {
        home = MainActivityTest.signIn();
        sale(4321, 0, null);
        HistoryFragment list = openList();
        HistoryDetailsFragment details = details(list, rowOf(list, "43.21"));
        click(details.issueRefundButton);
        EditText amount = dialog("issue_refund").findViewById(R.id.historydetails_dialog_refund_edittext_refund);
        // The refund amount starts at the full sale: 4321 cents gives "$43.21".
        assertEquals("$43.21", amount.getText().toString());
        amount.setText("10.00");
        click(dialog("issue_refund").findViewById(R.id.actionbar_button_right));
        MainActivityTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_result") != null);
        // Refunding 10.00 approves and names the refunded amount in the result title.
        assertEquals("Refund of USD10.00 approved", resultTitle());
        click(dialog("dialog_result").findViewById(R.id.result_button_positive));
        // Dismissing the result reloads the list; the new refund sorts first, which marks the
        // reload as complete.
        MainActivityTest.waitFor(() -> !list.loading.get() && list.transactions.size() > 1 && list.transactions.get(0).isRefund());

        details = details(list, rowOf(list, "43.21"));
        click(details.issueRefundButton);
        amount = dialog("issue_refund").findViewById(R.id.historydetails_dialog_refund_edittext_refund);
        // What is left is offered next: 43.21 minus the 10.00 refunded is 33.21.
        assertEquals("$33.21", amount.getText().toString());
        amount.setText("40.00");
        // Typing 40.00, above the 33.21 left, is rejected and the field keeps "$33.21".
        assertEquals("$33.21", amount.getText().toString());

        // the Refunds filter lists refunds and voids alone
        click(dialog("issue_refund").findViewById(R.id.actionbar_button_left));
        // Closes the refund dialog and then leaves the details screen, so the filter button is on
        // screen.
        home.onBackPressed();
        MainActivityTest.idle();
        // Row 1 of the filter dialog; every listed record must be a refund or a void.
        filter(list, 1);
        assertFalse(list.transactions.isEmpty());
        for (TransactionRecord row : list.transactions) {
            assertTrue(row.isRefundOrVoid());
        }
    }

    @Test
    public void afterTheScreenTurnsARefundStillOffersOnlyWhatIsLeft() throws Exception {
        home = MainActivityTest.signIn();
        sale(5432, 0, null);
        HistoryFragment list = openList();
        click(details(list, rowOf(list, "54.32")).issueRefundButton);
        ((EditText) dialog("issue_refund").findViewById(R.id.historydetails_dialog_refund_edittext_refund)).setText("10.00");
        click(dialog("issue_refund").findViewById(R.id.actionbar_button_right));
        MainActivityTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_result") != null);
        click(dialog("dialog_result").findViewById(R.id.result_button_positive));
        // Waits for the refund of 10.00 against 54.32 to appear first in the reloaded list.
        MainActivityTest.waitFor(() -> !list.loading.get() && list.transactions.get(0).isRefund());
        details(list, rowOf(list, "54.32"));

        // the screen turns: the activity and its screens come back from their saved state
        home.recreate();
        MainActivityTest.idle();
        // The old reference points at the destroyed activity, so the new instance is taken from
        // those now in the RESUMED stage.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainActivity) {
                home = (MainActivity) activity;
            }
        }
        click(history().getDetailFragment().issueRefundButton);
        EditText amount = dialog("issue_refund").findViewById(R.id.historydetails_dialog_refund_edittext_refund);
        // The restored details still know the earlier refund: 54.32 minus 10.00 offers "$44.32".
        assertEquals("$44.32", amount.getText().toString());
    }

    @Test
    public void aVoidWaitsForItsConfirmation() throws Exception {
        // This account's details show no refund button for a card sale, so the void button is the
        // one tested.
        home = MainActivityTest.signIn("kiosk", "Kiosk123!");
        sale(3300, 0, null);
        HistoryFragment list = openList();
        HistoryDetailsFragment details = details(list, rowOf(list, "33.00"));
        assertEquals(View.GONE, details.issueRefundButton.getVisibility());

        click(details.voidButton);
        // The first void click only shows a confirm button.
        assertEquals(View.VISIBLE, details.voidConfirmButton.getVisibility());
        // Tapping the whitespace cancels the pending void and brings back the void button.
        click(details.getView().findViewById(R.id.historydetails_whitespace));
        assertEquals(View.GONE, details.voidConfirmButton.getVisibility());
        assertEquals(View.VISIBLE, details.voidButton.getVisibility());

        click(details.voidButton);
        // Void takes two clicks in a row: void, then confirm.
        click(details.voidConfirmButton);
        MainActivityTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_result") != null);
        assertEquals("Void approved", resultTitle());
        click(dialog("dialog_result").findViewById(R.id.result_button_positive));
        MainActivityTest.waitFor(() -> !list.loading.get() && list.transactions.get(0).isVoid());
        // The void sorts first and carries the voided sale's amount as its authorized amount.
        assertEquals("33.00", list.transactions.get(0).authorizedAmount);
    }

    @Test
    public void aReceiptGoesOnlyToAWellFormedAddress() throws Exception {
        home = MainActivityTest.signIn();
        sale(1999, 0, null);
        HistoryFragment list = openList();
        click(details(list, rowOf(list, "19.99")).sendReceiptButton);
        View receipt = dialog("send_receipt");
        EditText email = receipt.findViewById(R.id.paymentreceipt_dialog_send_edittext_email);
        View send = receipt.findViewById(R.id.paymentreceipt_dialog_send_button_send);

        // An address with no dot after the domain's first part is rejected: send stays disabled
        // and the malformed label shows.
        email.setText("buyer@mail");
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.paymentreceipt_dialog_send_label_emailmalformed).getVisibility());
        // A well-formed address lets the send go through and produces the "Receipt sent" result.
        email.setText("buyer@mail.example");
        click(send);
        MainActivityTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_result") != null);
        assertEquals("Receipt sent", resultTitle());
    }

    @Test
    public void storedSalesAreDeletedOrUploadedWithANotification() throws Exception {
        home = MainActivityTest.signIn();
        storedSale(800);
        storedSale(450);
        HistoryFragment list = openList();
        // Row 2 shows stored sales only, and the upload button appears with them.
        filter(list, 2);
        assertEquals(View.VISIBLE, list.uploadButton.getVisibility());
        // The ledger lasts for the whole run, so the count includes stored sales from other tests
        // and is read rather than assumed to be 2.
        int stored = list.transactions.size();
        HistoryDetailsFragment details = details(list, rowOf(list, "8.00"));
        click(details.deleteCashButton);
        // Deleting closes the details screen and reloads with one stored sale fewer.
        MainActivityTest.waitFor(() -> !list.loading.get() && history().getDetailFragment() == null && list.transactions.size() == stored - 1);

        click(list.uploadButton);
        // After an upload, the stored view shows its empty state.
        MainActivityTest.waitFor(() -> list.storedEmptyView.getVisibility() == View.VISIBLE);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        boolean complete = false;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // The notification counts what was uploaded: with 3 stored before the delete, it reads
            // "2 of 2 transactions uploaded".
            complete |= ((stored - 1) + " of " + (stored - 1) + " transactions uploaded").contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertTrue(complete);
        // The uploaded 4.50 sale must now appear under the posted filter, row 0.
        filter(list, 0);
        rowOf(list, "4.50");
    }

    @Test
    public void anUploadErrorMarksItsStoredSale() throws Exception {
        home = MainActivityTest.signIn();
        String id = storedSale(777);
        storedSale(666);
        // what the uploader keeps of a failed upload
        CommonUtils.getPreferences(PairedDeviceStore.getString2("username", "")).edit()
                .putStringSet("STORED_TXN_ERRORS", Collections.singleton("{\"id\":\"" + id + "\",\"code\":\"0097\"}")).commit();
        HistoryFragment list = openList();
        // A recorded upload error swaps the filter button's icon for the alert icon as soon as the
        // list opens.
        assertEquals(R.drawable.transaction_list_alert_icon, shadowOf(list.filterButton.getDrawable()).getCreatedFromResId());
        filter(list, 2);
        // The error code appears as the client reference of the failed sale, and the other stored
        // sale has none.
        assertEquals("0097", list.transactions.get(rowOf(list, "7.77")).clientReference);
        assertEquals(null, list.transactions.get(rowOf(list, "6.66")).clientReference);
        // The adapter's row view for the failed sale shows the alert indicator.
        ImageView mark = list.adapter.getView(rowOf(list, "7.77"), null, list.listView.getWrappedList()).findViewById(R.id.image_paymenterror);
        assertEquals(R.drawable.alert_indicator, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportingTotalsTheWeekToYesterdayByDayAndThePickerMovesIt() throws Exception {
        home = MainActivityTest.signIn("shop", "Shop1234!");
        // Dated sales: 25.00 and 12.50 three days back, 7.25 two days back, 40.00 ten days back,
        // 9.99 today.
        sale(2500, 3, null);
        sale(1250, 3, null);
        sale(725, 2, null);
        sale(4000, 10, null);
        sale(999, 0, null);
        MainActivityTest.open(home, ReportingFragment.class);
        ReportingFragment reporting = (ReportingFragment) home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        // The week ends yesterday, so today's sale and the one ten days back are left out: 37.50
        // plus 7.25 is 44.75, from 3 sales.
        MainActivityTest.waitFor(() -> "USD44.75".contentEquals(reporting.revenueView.getText()));
        assertEquals("3", reporting.transactionsView.getText().toString());
        // one point a day from seven days ago: 37.50 three days ago, 7.25 two days ago
        assertEquals(7, reporting.revenueEntries.size());
        assertEquals(37.5f, reporting.revenueEntries.get(4).getY(), 0.001f);
        assertEquals(7.25f, reporting.revenueEntries.get(5).getY(), 0.001f);
        assertEquals(2f, reporting.transactionEntries.get(4).getY(), 0.001f);
        assertEquals(0f, reporting.revenueEntries.get(6).getY(), 0.001f);

        click(reporting.startDateView);
        View picker = dialog("DIALOG_REPORTING_DATE_PICKER");
        Calendar day = Calendar.getInstance();
        // Moving the start fourteen days back shifts the seven-day window to days 14 through 8
        // ago, so it holds only the 40.00 sale.
        day.add(Calendar.DATE, -14);
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.findViewById(R.id.actionbar_button_right));
        MainActivityTest.waitFor(() -> "USD40.00".contentEquals(reporting.revenueView.getText()));
        assertEquals("1", reporting.transactionsView.getText().toString());
    }

    /** A sale record as the history list builds it. */
    private static TransactionRecord record(String tender, String type, String responseCode, boolean stored) {
        // Built with the merchant's history time display like list rows; the type string goes into
        // the record's amount field.
        TransactionRecord record = new TransactionRecord(PaymentApplication.instance.sdk.serviceManager.getMerchantConfig()
                .getTransactionHistoryTimeDisplay(), null);
        record.paymentMethod = tender;
        record.amount = type;
        record.responseCode = responseCode;
        record.storedWhileOffline = stored;
        // With "0" refunded, refundability is judged against the full total.
        record.previousRefundsTotal = "0";
        return record;
    }

    @Test
    public void theActionsATransactionPermitsFollowItAndTheMerchant() throws Exception {
        home = MainActivityTest.signIn();
        TerminalConfig merchant = PaymentApplication.instance.sdk.serviceManager.getMerchantConfig();
        TransactionRecord sale = record("Credit", "Sale", "0000", false);
        // refunds of any kind (smart refunds among them) take the place of voids
        assertTrue(HistoryFragment2.isActionable(sale));
        assertTrue(HistoryFragment2.canOpenDetailWithRights(sale));
        assertFalse(HistoryFragment2.canVoidTransaction(sale));
        // With every refund option off, the void takes over and the detail screen no longer opens
        // for refunds.
        merchant.configs.put(TerminalConfig.ConfigKey.REFUND_BUTTON, new BooleanQuad(false, false, false, false));
        assertTrue(HistoryFragment2.canVoidTransaction(sale));
        assertFalse(HistoryFragment2.canOpenDetailWithRights(sale));
        // The void button setting also gates voids; it is set back to true for the checks that
        // follow.
        merchant.configs.put(TerminalConfig.ConfigKey.VOID_BUTTON, new BoolOption(false));
        assertFalse(HistoryFragment2.canVoidTransaction(sale));
        merchant.configs.put(TerminalConfig.ConfigKey.VOID_BUTTON, new BoolOption(true));

        // cash is never voided; refunds, voids and declines permit nothing
        assertFalse(HistoryFragment2.canVoidTransaction(record("Cash", "Sale", "0000", false)));
        assertFalse(HistoryFragment2.isActionable(record("Credit", "RefundAgainstTransaction", "0000", false)));
        assertFalse(HistoryFragment2.isActionable(record("Credit", "Void", "0000", false)));
        // Response code "0005" makes the sale declined, so it offers no action and no refund.
        TransactionRecord declined = record("Credit", "Sale", "0005", false);
        assertFalse(HistoryFragment2.isActionable(declined));
        assertFalse(declined.isRefundable());

        // a refunded sale is no longer voidable, and refundable only up to what is left
        sale.totalAmount = "25.00";
        sale.previousRefundsTotal = "10.00";
        assertFalse(sale.isVoidable());
        assertTrue(sale.isRefundable());
        sale.previousRefundsTotal = "25.00";
        assertFalse(sale.isRefundable());

        // a stored card sale needs the merchant's store and forward, and is never opened for a refund
        TransactionRecord stored = record("Credit", "Sale", null, true);
        // The merchant's store-and-forward flag is saved here and restored at the end, since the
        // configuration persists across tests.
        boolean storeAndForward = merchant.deviceConfig.enabled;
        merchant.deviceConfig.enabled = true;
        assertTrue(HistoryFragment2.isActionable(stored));
        // A stored card sale can be acted on while store and forward is enabled, but its details
        // are never opened for a refund.
        assertFalse(HistoryFragment2.canOpenDetail(stored));
        merchant.deviceConfig.enabled = false;
        assertFalse(HistoryFragment2.isActionable(stored));
        merchant.deviceConfig.enabled = storeAndForward;
    }
}
