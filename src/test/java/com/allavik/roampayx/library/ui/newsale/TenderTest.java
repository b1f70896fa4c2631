/*
 * Robolectric tests that drive a sale through the app's screens: keypad amounts, order review,
 * tender picker, the cash, keyed and tip screens, signature, receipt and summary. Each test
 * asserts on view state and on home.sale. Every interaction goes through click or type, and both
 * end in settle, so replies posted to the main looper from other threads are applied before the
 * next assertion. screen() re-reads whatever fragment currently fills the main container. dialog
 * and topDialog reach the decor view of a shown dialog. Each test builds its own activity through
 * picker, and tearDown resets shared state afterwards.
 */
package com.allavik.roampayx.library.ui.newsale;

import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.main.PaymentApplication;
import app.payment.tender.PaymentCashFragment;
import app.payment.tender.PaymentSummaryFragment;
import app.payment.tender.PaymentTipFragment;
import app.payment.tender.ReceiptFragment;
import app.payment.tender.SignatureFragment;
import app.payment.tender.TenderPickerFragment;

/** The payment after the order review, signed in with the gateway stand-in's merchant account. */
@RunWith(RobolectricTestRunner.class)
public class TenderTest {

    /**
     * Set by each test from picker and read by screen, dialog, topDialog and the one-argument
     * tender; it stays null until picker returns.
     */
    private MainActivity home;

    @After
    public void tearDown() {
        // @After runs after a failing test too, so whatever MainActivityTest.reset clears never
        // carries into the next test.
        MainActivityTest.reset();
    }

    /** Waits for the totals and replies that come off the main thread. */
    static void settle() throws InterruptedException {
        // Twenty rounds of a 20 ms sleep plus idle() give about 400 ms of wall time. A result
        // posted from another thread is only processed by a later idle() call, so a single idle
        // could miss a reply that is still in flight. The count is fixed, so a reply slower than
        // this is still missed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * performClick runs the listeners at once; settle then lets any asynchronous navigation finish
     * before the caller inspects screen().
     */
    public static void click(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        settle();
    }

    /**
     * setText replaces the whole text in one step and fires the field's TextWatchers as typing
     * would, so checks and focus moves driven by text changes still run.
     */
    public static void type(View parent, int id, String text) throws InterruptedException {
        ((EditText) parent.findViewById(id)).setText(text);
        settle();
    }

    /**
     * The cast also covers EditText, which extends TextView. A missing id gives a
     * NullPointerException.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Queried on every call because navigation replaces the fragment in the container, and a
     * cached reference would point at the old screen.
     */
    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /**
     * The tag must match the one the app used when showing the dialog. If that fragment is absent
     * or its dialog has not been created yet, this throws a NullPointerException.
     */
    private View dialog(String tag) {
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Signs in, puts the amounts (in cents) in the cart and goes through the review to the tender picker. */
    static MainActivity picker(String... amounts) throws InterruptedException {
        // Signs in first, so each call starts a new session before filling the cart.
        return picker(MainActivityTest.signIn(), amounts);
    }

    /**
     * Each string becomes its own cart item. For example, "1000" and "500" add two items, which
     * the tests later see as a USD15.00 total. The two next clicks go from subtotal to review,
     * then from review to the tender picker.
     */
    public static MainActivity picker(MainActivity home, String... amounts) throws InterruptedException {
        View root = home.getWindow().getDecorView();
        for (String cents : amounts) {
            keypad(home, cents);
        }
        click(root, R.id.newsale_button_subtotalnext);
        click(root, R.id.paymentreview_button_next);
        return home;
    }

    /** Enters the amount (in cents) on the keypad and adds it to the cart. */
    public static void keypad(MainActivity home, String cents) throws InterruptedException {
        View root = home.getWindow().getDecorView();
        for (char digit : cents.toCharArray()) {
            // The button id is looked up by name for each character, so only the digits 0–9 work.
            // Any other character gives id 0, findViewById returns null, and the click throws.
            // Digit clicks are not settled one by one; only the final add click settles.
            root.findViewById(home.getResources().getIdentifier("newsale_keypad_button_" + digit, "id", home.getPackageName())).performClick();
        }
        click(root, R.id.newsale_keypad_button_add);
    }

    /** The tender's button on the picker; the tip screen that comes first (the merchant takes tips) gets no tip. */
    private void tender(int id) throws InterruptedException {
        tender(home, id);
    }

    /**
     * After the click, the container is read again because the tender button may have swapped in
     * the tip screen. When it has, no tip is chosen and the tip is confirmed, so the caller lands
     * on the tender's own screen. For other tenders, nothing more happens.
     */
    public static void tender(MainActivity home, int id) throws InterruptedException {
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        click(screen.getView(), id);
        screen = home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        if (screen instanceof PaymentTipFragment) {
            // The tip buttons live in the nested tipFragment's view, not in the outer tip screen's
            // view.
            View tip = ((PaymentTipFragment) screen).tipFragment.getView();
            click(tip, R.id.tip_button_amountNone);
            click(tip, R.id.tip_button_done);
        }
    }

    @Test
    public void pickerOffersTheMerchantsTendersAndSaysWhyCardIsOff() throws Exception {
        // With no card reader, the swipe or dip tender is disabled and its message says why. The
        // keyed-on-pinpad button is removed entirely (GONE), not just disabled.
        home = picker("1000", "500");
        View picker = screen().getView();
        assertTrue(screen() instanceof TenderPickerFragment);
        assertTrue(picker.findViewById(R.id.choosetender_button_cash).isEnabled());
        assertTrue(picker.findViewById(R.id.choosetender_button_keyed).isEnabled());
        assertFalse(picker.findViewById(R.id.choosetender_button_card).isEnabled());
        assertEquals(home.getString(R.string.choosetender_label_noreader), text(picker, R.id.choosetender_disabledmessage_card));
        assertEquals(View.GONE, picker.findViewById(R.id.choosetender_button_keyedonpinpad).getVisibility());
    }

    @Test
    public void cashShowsTheChangeMarksAShortAmountAndRecordsTheSale() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_cash);
        View cash = screen().getView();
        // 1000 + 500 cents = USD15.00.
        assertEquals("USD15.00", text(cash, R.id.fragment_payment_cash_textview_total));

        // 12.50 received against 15.00 is short by 2.50. That shortfall is shown in the "under"
        // colour, and next stays off until enough cash is entered.
        type(cash, R.id.paymentcash_edittext_received, "1250");
        TextView change = cash.findViewById(R.id.fragment_payment_cash_textview_change);
        assertEquals("USD2.50", change.getText().toString());
        assertEquals(home.getResources().getColor(R.color.text_amount_under), change.getCurrentTextColor());
        assertFalse(cash.findViewById(R.id.paymentcash_button_next).isEnabled());

        // 20.00 − 15.00 = 5.00 change, now shown in the "over" colour, and next becomes enabled.
        type(cash, R.id.paymentcash_edittext_received, "2000");
        assertEquals("USD5.00", change.getText().toString());
        assertEquals(home.getResources().getColor(R.color.text_amount_over), change.getCurrentTextColor());
        click(cash, R.id.paymentcash_button_next);

        assertTrue(screen() instanceof ReceiptFragment);
        assertEquals("USD15.00", text(screen().getView(), R.id.paymentreceipt_label_headeramount));
        // A cash sale is approved locally and gets a label.
        assertTrue(home.sale.isApproved());
        assertTrue(home.sale.getLabel() != null);
    }

    @Test
    public void receiptEmailNeedsAWellFormedAddressThenTheSummaryShowsItSent() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_cash);
        // 1500 cents exactly matches the 15.00 total, which is enough to enable next.
        type(screen().getView(), R.id.paymentcash_edittext_received, "1500");
        click(screen().getView(), R.id.paymentcash_button_next);
        click(screen().getView(), R.id.paymentreceipt_button_send);

        View email = dialog("DIALOG_SENDEMAILRECEIPT");
        assertFalse(email.findViewById(R.id.actionbar_button_right).isEnabled());
        // The send button stays off while the address is marked malformed. The form without a
        // dotted domain is flagged, and the dotted one clears the mark.
        type(email, R.id.dialog_fragment_receipt_email_address, "buyer@mail");
        assertEquals(View.VISIBLE, email.findViewById(R.id.dialog_fragment_receipt_email_label_malformed).getVisibility());
        assertFalse(email.findViewById(R.id.actionbar_button_right).isEnabled());
        type(email, R.id.dialog_fragment_receipt_email_address, "buyer@mail.example");
        assertEquals(View.GONE, email.findViewById(R.id.dialog_fragment_receipt_email_label_malformed).getVisibility());
        click(email, R.id.actionbar_button_right);

        assertTrue(screen() instanceof PaymentSummaryFragment);
        assertEquals(home.getString(R.string.paymentsummary_label_receiptsent), text(screen().getView(), R.id.fragment_summary_header_text_view));
        // Starting a new sale pops every screen off the back stack and empties the cart.
        click(screen().getView(), R.id.fragment_summary_newsale_button);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, home.sale.itemCount);
    }

    /** Keys the card on the keyed screen; each field moves to the next once it is complete. */
    private void key(String number, String expiry) throws InterruptedException {
        // Fields are filled in order because each row appears only once the one before it is
        // complete. The CVV and ZIP are fixed; the number and expiry vary per test.
        View keyed = screen().getView();
        type(keyed, R.id.paymentcard_edittext_cardnumber, number);
        type(keyed, R.id.paymentcard_edittext_expdate, expiry);
        type(keyed, R.id.paymentcard_edittext_cvv, "123");
        type(keyed, R.id.paymentcard_edittext_zipcode, "02139");
    }

    /** A finger stroke across the signature pad. */
    private void sign() throws InterruptedException {
        View pad = screen().getView().findViewById(R.id.paymentsignature_signature);
        // One timestamp serves as downTime for all events so they form a single gesture. Event
        // times go from t to t + 20 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // For i = 1..9, x steps from 30 to 190 by 20, and y alternates between 25 (odd i) and 10
        // (even i). This gives a zigzag the pad records as ink.
        for (int i = 1; i < 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 15 * (i % 2), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 20, 0));
        settle();
    }

    /** The dialog opened last. */
    private View topDialog() {
        // The fragment list is taken in order, and the last DialogFragment in it is treated as the
        // newest. With no dialog shown, top stays null and the return line throws.
        DialogFragment top = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                top = (DialogFragment) fragment;
            }
        }
        return top.getDialog().getWindow().getDecorView();
    }

    private String dialogText(int id) {
        return text(topDialog(), id);
    }

    @Test
    public void keyedCardIsCheckedAndMaskedThenApprovedAndSigned() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_keyed);
        View keyed = screen().getView();
        // This number fails the app's card check: it is coloured as "under" and the expiry row
        // stays hidden.
        type(keyed, R.id.paymentcard_edittext_cardnumber, "4111111111111112");
        TextView number = keyed.findViewById(R.id.paymentcard_edittext_cardnumber);
        assertEquals(home.getResources().getColor(R.color.text_amount_under), number.getCurrentTextColor());
        assertEquals(View.GONE, keyed.findViewById(R.id.row_cardexpdate).getVisibility());
        type(keyed, R.id.paymentcard_edittext_cardnumber, "4111111111111111");
        // Once the number is accepted, the field collapses to a label showing only the last four
        // digits.
        assertEquals("••••1111", text(keyed, R.id.field_label_cardnumber));
        // The expiry 1220 is refused, so the CVV row stays hidden. With 1230, the flow goes on.
        type(keyed, R.id.paymentcard_edittext_expdate, "1220");
        assertEquals(View.GONE, keyed.findViewById(R.id.row_cardcvv).getVisibility());
        type(keyed, R.id.paymentcard_edittext_expdate, "1230");
        type(keyed, R.id.paymentcard_edittext_cvv, "123");
        assertEquals("•••", text(keyed, R.id.field_label_cardcvv));
        // Next is enabled only after the ZIP, the last field, is complete.
        assertFalse(keyed.findViewById(R.id.paymentinputkeyed_button_next).isEnabled());
        type(keyed, R.id.paymentcard_edittext_zipcode, "02139");
        click(keyed, R.id.paymentinputkeyed_button_next);

        // Approval comes from the next click on the keyed screen, before any signature; the
        // signature screen follows it.
        assertTrue(home.sale.isApproved());
        assertTrue(screen() instanceof SignatureFragment);
        // Pressing done on an empty pad raises the missing-signature alert. Its positive button
        // only dismisses the alert and leaves the pad in place.
        click(screen().getView(), R.id.paymentsignature_button_done);
        assertEquals(home.getString(R.string.paymentsignature_alert_signaturemissing_title), dialogText(R.id.rpx5_fragment_alert_title));
        click(topDialog(), R.id.alert_button_positive);
        sign();
        // The sign-here hint hides after a stroke, and clear both wipes the pad and shows the hint
        // again.
        assertEquals(View.INVISIBLE, screen().getView().findViewById(R.id.paymentsignature_hint_signhere).getVisibility());
        click(screen().getView(), R.id.paymentsignature_button_clear);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.paymentsignature_hint_signhere).getVisibility());
        sign();
        click(screen().getView(), R.id.paymentsignature_button_done);
        assertTrue(screen() instanceof ReceiptFragment);
    }

    @Test
    public void keyedCardNumberClearedAfterItWasCompleteKeepsNextOff() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_keyed);
        View keyed = screen().getView();
        type(keyed, R.id.paymentcard_edittext_cardnumber, "4111111111111111");
        // After completion the number shows as a masked label, so clicking the label reopens the
        // field for editing.
        click(keyed, R.id.field_label_cardnumber);
        // The number is cleared after it had been complete. Completing the remaining fields
        // afterwards must not count it as valid again.
        type(keyed, R.id.paymentcard_edittext_cardnumber, "");
        click(keyed, R.id.field_label_cardexpdate);
        type(keyed, R.id.paymentcard_edittext_expdate, "1230");
        type(keyed, R.id.paymentcard_edittext_cvv, "123");
        click(keyed, R.id.field_label_cardzipcode);
        type(keyed, R.id.paymentcard_edittext_zipcode, "02139");
        assertFalse(keyed.findViewById(R.id.paymentinputkeyed_button_next).isEnabled());
    }

    @Test
    public void keyedDeclineOfTheGatewayShowsItsReason() throws Exception {
        home = picker("1000", "500");
        // a build that leaves the card number check to the gateway
        PaymentApplication.instance.unvalidatedCardAllowed = true;
        tender(R.id.choosetender_button_keyed);
        View keyed = screen().getView();
        type(keyed, R.id.paymentcard_edittext_cardnumber, "4111111111111112");
        click(keyed, R.id.field_label_cardexpdate);
        type(keyed, R.id.paymentcard_edittext_expdate, "1230");
        type(keyed, R.id.paymentcard_edittext_cvv, "123");
        click(keyed, R.id.field_label_cardzipcode);
        type(keyed, R.id.paymentcard_edittext_zipcode, "02139");
        click(keyed, R.id.paymentinputkeyed_button_next);
        // PaymentApplication.instance is shared across tests, so the flag is set back once the
        // charge has been sent.
        PaymentApplication.instance.unvalidatedCardAllowed = false;

        assertFalse(home.sale.isApproved());
        // The declined reply is shown as an alert whose title comes from the response-code string
        // resource. The sale stays unapproved.
        assertEquals(home.getString(R.string.responsecode_alert_title_0039), dialogText(R.id.rpx5_fragment_alert_title));
    }

    @Test
    public void partialApprovalLeavesTheRestForAnotherTender() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_keyed);
        // The asserts below expect this card to be approved for only USD10.00 of the USD15.00
        // total.
        key("4847180000000009", "1230");
        click(screen().getView(), R.id.paymentinputkeyed_button_next);
        assertEquals("USD10.00 approved", dialogText(R.id.rpx5_fragment_alert_title));
        assertTrue(dialogText(R.id.rpx5_fragment_alert_message).contains("USD5.00 is left to pay"));

        // Accepting the partial approval goes through the signature for the approved part and then
        // back to the picker. The picker now charges only the 5.00 left.
        click(dialog("DIALOG_PARTIALAUTH"), R.id.alert_button_positive);
        sign();
        click(screen().getView(), R.id.paymentsignature_button_done);
        assertTrue(screen() instanceof TenderPickerFragment);
        tender(R.id.choosetender_button_cash);
        assertTrue(screen() instanceof PaymentCashFragment);
        assertEquals("USD5.00", text(screen().getView(), R.id.fragment_payment_cash_textview_total));
        type(screen().getView(), R.id.paymentcash_edittext_received, "500");
        click(screen().getView(), R.id.paymentcash_button_next);
        assertTrue(home.sale.isApproved());
        // The receipt header shows the full sale amount, 15.00, not the last tender's 5.00.
        assertEquals("USD15.00", text(screen().getView(), R.id.paymentreceipt_label_headeramount));
    }

    @Test
    public void cancellingAPartialApprovalVoidsThePayment() throws Exception {
        home = picker("1000", "500");
        tender(R.id.choosetender_button_keyed);
        // This card also gets a partial approval, recorded as the one entry in sale.items.
        key("4312740000000006", "1230");
        click(screen().getView(), R.id.paymentinputkeyed_button_next);
        assertEquals(1, home.sale.items.size());

        // Declining the partial approval asks for confirmation. Confirming voids the recorded
        // payment, which empties items, and a final dialog leads back to a new sale.
        click(dialog("DIALOG_PARTIALAUTH"), R.id.alert_button_negative);
        click(dialog("DIALOG_CANCELPARTIALAUTH_RESHOW"), R.id.alert_button_positive);
        assertTrue(home.sale.items.isEmpty());
        click(dialog("DIALOG_CANCELPARTIALAUTH_COMPLETE"), R.id.alert_button_positive);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, home.sale.itemCount);
    }

    @Test
    public void tipAddsAPresetOrCustomAmountToWhatTheTenderCharges() throws Exception {
        home = picker("1000", "500");
        // The tender is clicked directly rather than through tender(int), so the tip screen stays
        // open for inspection.
        click(screen().getView(), R.id.choosetender_button_keyed);
        View tip = ((PaymentTipFragment) screen()).tipFragment.getView();
        // 15% of 15.00 is 2.25. The button's two-line label is joined with a space.
        assertEquals("15% USD2.25", text(tip, R.id.tip_button_amount2).replace('\n', ' '));
        click(tip, R.id.tip_button_amount2);
        // 15.00 + 2.25 = 17.25.
        assertEquals("USD17.25", text(tip, R.id.textView_amount_after_tip));

        click(tip, R.id.tip_button_amountcustom);
        View custom = dialog("DIALOG_CUSTOM_TIP");
        type(custom, R.id.dialog_fragment_custom_tip_amount_edit_text, "250");
        assertEquals("USD15.00", text(custom, R.id.textView_tip));
        // After the flipper switches the entry mode, 20 reads as 0.20: 15.00 + 0.20 = 15.20.
        // Confirming carries this total back to the tip screen.
        click(custom, R.id.flipper);
        type(custom, R.id.dialog_fragment_custom_tip_amount_edit_text, "20");
        assertEquals("USD15.20", text(custom, R.id.textView_amount_after_tip));
        click(custom, R.id.actionbar_button_right);
        assertEquals("USD15.20", text(tip, R.id.textView_amount_after_tip));

        // Picking the first preset replaces the custom tip. Its 1.50 is 10% of 15.00, so the
        // remaining amount is 15.00 + 1.50 = 16.50, and the keyed charge settles all of it.
        click(tip, R.id.tip_button_amount1);
        click(tip, R.id.tip_button_done);
        assertEquals("1.50", home.sale.pendingAmount.toPlainString());
        assertEquals("16.50", home.sale.remainingAmount.toPlainString());
        key("4111111111111111", "1230");
        click(screen().getView(), R.id.paymentinputkeyed_button_next);
        assertEquals("16.50", home.sale.settledAmount.toPlainString());
    }
}
