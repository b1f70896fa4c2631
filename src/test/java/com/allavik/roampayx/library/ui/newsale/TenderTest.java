package com.allavik.roampayx.library.ui.newsale;

import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import app.payment.tender.PaymentSummaryFragment;
import app.payment.tender.ReceiptFragment;
import app.payment.tender.TenderPickerFragment;

/** The payment after the order review, signed in with the gateway stand-in's merchant account. */
@RunWith(RobolectricTestRunner.class)
public class TenderTest {

    private MainActivity home;

    @After
    public void tearDown() {
        MainActivityTest.reset();
    }

    /** Waits for the totals and replies that come off the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void click(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        settle();
    }

    static void type(View parent, int id, String text) throws InterruptedException {
        ((EditText) parent.findViewById(id)).setText(text);
        settle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    private View dialog(String tag) {
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Signs in, puts the amounts (in cents) in the cart and goes through the review to the tender picker. */
    static MainActivity picker(String... amounts) throws InterruptedException {
        MainActivity home = MainActivityTest.signIn();
        View root = home.getWindow().getDecorView();
        for (String cents : amounts) {
            for (char digit : cents.toCharArray()) {
                root.findViewById(home.getResources().getIdentifier("newsale_keypad_button_" + digit, "id", home.getPackageName())).performClick();
            }
            click(root, R.id.newsale_keypad_button_add);
        }
        click(root, R.id.newsale_button_subtotalnext);
        click(root, R.id.paymentreview_button_next);
        return home;
    }

    @Test
    public void pickerOffersTheMerchantsTendersAndSaysWhyCardIsOff() throws Exception {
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
        click(screen().getView(), R.id.choosetender_button_cash);
        View cash = screen().getView();
        assertEquals("USD15.00", text(cash, R.id.fragment_payment_cash_textview_total));

        type(cash, R.id.paymentcash_edittext_received, "1250");
        TextView change = cash.findViewById(R.id.fragment_payment_cash_textview_change);
        assertEquals("USD2.50", change.getText().toString());
        assertEquals(home.getResources().getColor(R.color.text_amount_under), change.getCurrentTextColor());
        assertFalse(cash.findViewById(R.id.paymentcash_button_next).isEnabled());

        type(cash, R.id.paymentcash_edittext_received, "2000");
        assertEquals("USD5.00", change.getText().toString());
        assertEquals(home.getResources().getColor(R.color.text_amount_over), change.getCurrentTextColor());
        click(cash, R.id.paymentcash_button_next);

        assertTrue(screen() instanceof ReceiptFragment);
        assertEquals("USD15.00", text(screen().getView(), R.id.paymentreceipt_label_headeramount));
        assertTrue(home.sale.isApproved());
        assertTrue(home.sale.getLabel() != null);
    }

    @Test
    public void receiptEmailNeedsAWellFormedAddressThenTheSummaryShowsItSent() throws Exception {
        home = picker("1000", "500");
        click(screen().getView(), R.id.choosetender_button_cash);
        type(screen().getView(), R.id.paymentcash_edittext_received, "1500");
        click(screen().getView(), R.id.paymentcash_button_next);
        click(screen().getView(), R.id.paymentreceipt_button_send);

        View email = dialog("DIALOG_SENDEMAILRECEIPT");
        assertFalse(email.findViewById(R.id.actionbar_button_right).isEnabled());
        type(email, R.id.dialog_fragment_receipt_email_address, "buyer@mail");
        assertEquals(View.VISIBLE, email.findViewById(R.id.dialog_fragment_receipt_email_label_malformed).getVisibility());
        assertFalse(email.findViewById(R.id.actionbar_button_right).isEnabled());
        type(email, R.id.dialog_fragment_receipt_email_address, "buyer@mail.example");
        assertEquals(View.GONE, email.findViewById(R.id.dialog_fragment_receipt_email_label_malformed).getVisibility());
        click(email, R.id.actionbar_button_right);

        assertTrue(screen() instanceof PaymentSummaryFragment);
        assertEquals(home.getString(R.string.paymentsummary_label_receiptsent), text(screen().getView(), R.id.fragment_summary_header_text_view));
        click(screen().getView(), R.id.fragment_summary_newsale_button);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, home.sale.itemCount);
    }
}
