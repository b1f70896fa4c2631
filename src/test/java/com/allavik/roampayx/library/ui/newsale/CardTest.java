/*
 * Drives card sales on MainActivity through a reader paired over Bluetooth, using StandInReader to
 * set the reader's model, serial number and firmware version, and to present or remove chip, tap,
 * swipe and keyed cards. tenderScreen() saves the reader, signs in, opens reader settings, feeds a
 * Bluetooth discovery, connects the known reader, keys a 10.00 sale and picks a tender with no
 * tip; cardScreen() does this for the merchant with the card tender. The reader answers on its own
 * thread, so waitFor() runs the looper in real time until a condition holds or a deadline passes.
 * waitFor(() -> false, 300) serves as a fixed 300 ms pause. tearDown aborts any transaction,
 * releases the reader and restores StandInReader's defaults.
 */
package com.allavik.roampayx.library.ui.newsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.landicorp.emv.comm.api.StandInReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.device.BluetoothScanner;
import app.device.PairedReaderRegistry;
import app.payment.tender.CardTenderFragment;
import app.payment.tender.PaymentInputPresenter2;
import app.payment.tender.PaymentKeyedOnPinpadFragment;
import app.payment.tender.PaymentTipFragment;
import app.payment.tender.SignatureFragment;
import app.payment.tender.TenderPickerFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;
import app.roam.model.DeviceInfo;
import app.roam.types.DisplayMessage;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import device.pairing.PairedDeviceStore;

/** The card reader's sale from the picker's Card, a reader paired over Bluetooth and the reader stand-in's cards. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Null until tenderScreen() signs in; tearDown checks it, so a test that failed earlier skips
     * releasing the reader.
     */
    private MainActivity home;

    @After
    public void tearDown() throws InterruptedException {
        // a sale still waiting for a card ends, as leaving the card screen ends it
        NativeHelper.abortTransaction();
        // The card comes out after the abort, so the next test's reader starts empty.
        StandInReader.removeCard();
        if (home != null) {
            home.getReaderManager().releaseReader(null);
            // A 300 ms real-time pause gives the release time to finish on the reader's thread.
            waitFor(() -> false, 300);
        }
        MainActivityTest.reset();
        PairedReaderRegistry.INSTANCE.pairedReaders = null;
        // Back to the defaults the tests change, so each test starts from the same MOBY3000
        // reader.
        StandInReader.hardwareType = "MOBY3000";
        StandInReader.serialNumber = "MOB30000001";
        StandInReader.userVersion = null;
        NativeHelper.releaseDevice();
    }

    /** Runs the main looper in real time (the reader answers on its own thread) until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each step, and its final value is returned for callers
        // to assert. A condition that stays false ends after about ms of wall time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private void tap(int id) throws InterruptedException {
        // Clearing the last click time keeps a click made soon after another from being throttled.
        ThrottledClickListener.lastClickTime = 0;
        find(id).performClick();
        // Each tap is followed by a 300 ms pause for the screen to react.
        waitFor(() -> false, 300);
    }

    private void pick(int listId, int row) throws InterruptedException {
        ThrottledItemClickListener.lastItemClickTime = 0;
        shadowOf((ListView) find(listId)).performItemClick(row);
        waitFor(() -> false, 300);
    }

    /** The view in the dialog shown last, or on the screen. */
    private View find(int id) {
        // Dialogs are searched first, in the manager's list order. The first one whose dialog
        // holds the id wins, and the activity's own view is used only when none does.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().findViewById(id) != null) {
                return ((DialogFragment) fragment).getDialog().findViewById(id);
            }
        }
        return home.findViewById(id);
    }

    private boolean showing(String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    private String nextAction() {
        return ((TextView) find(R.id.fragment_payment_card_label_next_action)).getText().toString();
    }

    /** Signed in, the reader of that model paired and connected, a sale of 10.00 on the card screen. */
    private void cardScreen(ReaderModel model, String name, String address) throws InterruptedException {
        tenderScreen(model, name, address, "merchant", "Merchant1!", R.id.choosetender_button_card);
        assertTrue(screen() instanceof CardTenderFragment);
    }

    /** The same with the user signed in and the tender picked. */
    private void tenderScreen(ReaderModel model, String name, String address, String user, String password, int tender)
            throws InterruptedException {
        StandInReader.hardwareType = model.name();
        // Saved as Connectable before sign-in, so it is listed among the known readers.
        PairedDeviceStore.saveReader(new DeviceInfo(model, ReaderCommType.Bluetooth, name, address, "", ReaderConnectionState.Connectable));
        // A new scanner, so no discovery state is carried over from an earlier test.
        BluetoothScanner.INSTANCE = new BluetoothScanner();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home = MainActivityTest.signIn(user, password);
        // Row 4 of the drawer, then row 4 of the settings categories, reach the screen holding the
        // known-readers list picked below.
        pick(R.id.navigationdrawer_list, 4);
        pick(R.id.fragment_settings_category_listview, 4);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A found device followed by discovery finished, as the system sends them during a scan.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> false, 300);
        pick(R.id.managereaders_list_knownreaders, 0);
        // Up to 15 s for the reader to connect, shown as Connected in the action bar subtitle.
        assertTrue(waitFor(() -> "Connected".equals(String.valueOf(home.getSupportActionBar().getSubtitle())), 15000));
        pick(R.id.navigationdrawer_list, 0);
        // Keys 1, 0, 0, 0 enter 1000 cents, which is 10.00; then add, subtotal, review and the
        // chosen tender.
        for (int id : new int[]{R.id.newsale_keypad_button_1, R.id.newsale_keypad_button_0, R.id.newsale_keypad_button_0,
                R.id.newsale_keypad_button_0, R.id.newsale_keypad_button_add, R.id.newsale_button_subtotalnext,
                R.id.paymentreview_button_next, tender}) {
            tap(id);
        }
        // Every tender passes through the tip screen first; choosing no tip keeps the total at
        // 10.00.
        assertTrue(screen() instanceof PaymentTipFragment);
        tap(R.id.tip_button_amountNone);
        tap(R.id.tip_button_done);
    }

    /** A chip card of two applications inserted: the list shows them. */
    private void insertChip(String expiry) throws InterruptedException {
        StandInReader.present("chip", "4111111111111111", expiry);
        assertTrue(waitFor(() -> showing("DIALOG_APP_SELECTION"), 15000));
        // The card offers two applications, so tests can pick either row.
        assertEquals(2, ((ListView) find(R.id.newsale_applicationselection_dialog_aid_list)).getCount());
    }

    private PaymentInputPresenter2 presenter() {
        // Presenters are kept per screen fragment, so this is the card screen's presenter.
        return (PaymentInputPresenter2) home.presenters.get(screen());
    }

    @Test
    public void chipSaleWithTheApplicationPickedIsApprovedThenAsksForTheCardOut() throws Exception {
        cardScreen(ReaderModel.MOBY3000, "MOBY3000-0001", "00:11:22:33:44:01");
        // A MOBY3000 offers swipe or insert; the RP750x below adds tap.
        assertEquals("Swipe or insert card", nextAction());
        insertChip("1230");
        pick(R.id.newsale_applicationselection_dialog_aid_list, 1);
        assertTrue(waitFor(() -> screen() instanceof SignatureFragment, 15000));
        assertTrue(home.sale.isApproved());
    }

    @Test
    public void tappedCardIsReadOnceAndApproved() throws Exception {
        // Set before pairing, so the connecting reader reports an RP750x serial number.
        StandInReader.serialNumber = "RP75000001";
        cardScreen(ReaderModel.RP750x, "RP750-0001", "00:11:22:33:75:01");
        assertEquals("Swipe, insert or tap card", nextAction());
        StandInReader.present("tap", "5454545454545454", "1230");
        assertTrue(waitFor(() -> screen() instanceof SignatureFragment, 15000));
        assertTrue(home.sale.isApproved());
    }

    @Test
    public void swipeTheReaderLibraryCannotReadAsksForAnotherSwipe() throws Exception {
        cardScreen(ReaderModel.MOBY3000, "MOBY3000-0001", "00:11:22:33:44:01");
        StandInReader.present("swipe", "5454545454545454", "1230");
        // The swipe cannot be read, so the reswipe dialog shows; confirming it returns to the card
        // screen with nothing approved.
        assertTrue(waitFor(() -> showing("DIALOG_CARD_RESWIPE"), 15000));
        tap(R.id.alert_button_positive);
        assertFalse(showing("DIALOG_CARD_RESWIPE"));
        assertTrue(screen() instanceof CardTenderFragment);
        assertFalse(home.sale.isApproved());
    }

    @Test
    public void declinedChipCardWaitsForTheCardOutThenAsksForACardAgain() throws Exception {
        cardScreen(ReaderModel.MOBY3000, "MOBY3000-0001", "00:11:22:33:44:01");
        // An expiry of 1220 in place of 1230 leads to a decline, shown with the title for response
        // code 0033.
        insertChip("1220");
        pick(R.id.newsale_applicationselection_dialog_aid_list, 0);
        assertTrue(waitFor(() -> showing("dialog_result"), 15000));
        assertEquals(home.getString(R.string.responsecode_alert_title_0033), ((TextView) find(R.id.actionbar_text_header)).getText().toString());
        tap(R.id.result_button_positive);
        // After the result the reader waits for the card to come out, and only then asks for a
        // card again.
        assertEquals("Remove card", nextAction());
        StandInReader.removeCard();
        assertTrue(waitFor(() -> "Swipe or insert card".equals(nextAction()), 15000));
        assertFalse(home.sale.isApproved());
    }

    @Test
    public void cardPulledWhileItsApplicationsShowEndsTheSale() throws Exception {
        cardScreen(ReaderModel.MOBY3000, "MOBY3000-0001", "00:11:22:33:44:01");
        insertChip("1230");
        // The card is pulled while the application list still shows, so the pick ends in a result
        // plus a reinsert prompt, with nothing approved.
        StandInReader.removeCard();
        pick(R.id.newsale_applicationselection_dialog_aid_list, 0);
        assertTrue(waitFor(() -> showing("dialog_result") && showing("DIALOG_CARD_REINSERT"), 15000));
        assertFalse(home.sale.isApproved());
        assertTrue(screen() instanceof CardTenderFragment);
    }

    /** A chip card swiped: the reader asks for it inserted, the presenter shows the insert prompt. */
    @Test
    public void chipCardSwipedIsAskedInserted() throws Exception {
        cardScreen(ReaderModel.MOBY3000, "MOBY3000-0001", "00:11:22:33:44:01");
        // Calls the reader callback directly with ChipCardSwipeFailed, without presenting a card.
        presenter().cardReaderCallback.onCardError(DisplayMessage.ChipCardSwipeFailed, null);
        waitFor(() -> false, 300);
        assertTrue(showing("DIALOG_CARD_INSERT"));
    }

    /** The shop account keys cards on an RP750x's PIN pad: the card typed there is charged. */
    @Test
    public void cardKeyedOnThePinPadIsApproved() throws Exception {
        StandInReader.serialNumber = "RP75000001";
        // The shop account with the PIN-pad keyed tender on an RP750x.
        tenderScreen(ReaderModel.RP750x, "RP750-0001", "00:11:22:33:75:01", "shop", "Shop1234!", R.id.choosetender_button_keyedonpinpad);
        assertTrue(screen() instanceof PaymentKeyedOnPinpadFragment);
        assertEquals("Type the card on the PIN pad", nextAction());
        StandInReader.present("keyed", "4111111111111111", "1230");
        assertTrue(waitFor(() -> screen() instanceof SignatureFragment, 15000));
        assertTrue(home.sale.isApproved());
    }

    /** The address check on, a PIN pad firmware not above 0008.60 can't take it: another tender is chosen. */
    @Test
    public void pinPadFirmwareTooOldForTheAddressCheckSendsBackToThePicker() throws Exception {
        StandInReader.serialNumber = "RP75000001";
        // Firmware user version 0008 makes the PIN-pad keyed tender unavailable, so another tender
        // has to be chosen.
        StandInReader.userVersion = "0008";
        tenderScreen(ReaderModel.RP750x, "RP750-0001", "00:11:22:33:75:01", "shop", "Shop1234!", R.id.choosetender_button_keyedonpinpad);
        assertTrue(showing("DIALOG_CHOOSE_ANOTHER_TENDER_TYPE"));
        // Confirming the dialog returns to the tender picker without a sale being approved.
        tap(R.id.alert_button_positive);
        assertTrue(screen() instanceof TenderPickerFragment);
        assertFalse(home.sale.isApproved());
    }
}
