/*
 * Drives the home's sale screens and its content provider after a sign-in with the merchant
 * account. It adds, edits and deletes catalog and cart items through their dialogs, and checks
 * tax, discount and the custom reference on the review screen. Provider product and cart rows are
 * worked the way another app would use them. Helpers click and idle the main looper, type into
 * fields, read text, find a dialog's window by fragment tag and query the product table. Every
 * test signs in first, and tearDown takes its screens down through MainActivityTest.reset().
 */
package com.allavik.roampayx.library.ui.newsale;

import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.idle;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import app.main.PaymentApplication;
import app.payment.tender.AdditionalDetailsFragment;
import app.payment.tender.CartItemDetailsDialog;
import app.payment.tender.CatalogFragment;
import app.payment.tender.PaymentReviewFragment;

/** The sale screens of the home, signed in with the gateway stand-in's merchant account. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    private MainActivity home;

    @After
    public void tearDown() {
        MainActivityTest.reset();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling after the click lets posted work and any fragment transaction it started finish
        // before the caller looks at the screen.
        idle();
    }

    private void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View dialog(String tag) {
        // A dialog's views live in its own window, not in the activity's view tree, so they are
        // searched from that window's decor view.
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** Enters the amount (in cents) on the keypad and adds it to the cart. */
    private void keypad(String cents) throws InterruptedException {
        for (char digit : cents.toCharArray()) {
            // Digit buttons are found by resource name, newsale_keypad_button_ followed by the
            // digit, so "125" presses 1, 2 and 5 in turn.
            home.findViewById(home.getResources().getIdentifier("newsale_keypad_button_" + digit, "id", home.getPackageName())).performClick();
        }
        // Add puts the entered amount into the cart as a new line; settle() waits for the cart to
        // update.
        click(home.getWindow().getDecorView(), R.id.newsale_keypad_button_add);
        settle();
    }

    private Cursor products(String selection, String... args) {
        // An empty args array is passed on as null selection args.
        return home.getContentResolver().query(RoamPayProvider.CONTENT_URI_PRODUCT, null, selection, args.length == 0 ? null : args, null);
    }

    @Test
    public void catalogItemDialogNeedsATitleThenAddsAndDeletesTheItem() throws Exception {
        home = MainActivityTest.signIn();
        MainActivityTest.open(home, CatalogFragment.class);
        click(screen().getView(), R.id.fragment_catalog_add_button);
        View dialog = dialog(CartItemDetailsDialog.TAG);
        // The right action-bar button saves, and it starts disabled while the title is empty.
        assertFalse(dialog.findViewById(R.id.actionbar_button_right).isEnabled());

        type(dialog, R.id.cartitem_dialog_addoredititem_edittext_title, "Coffee");
        // The price is typed as 250 and read back from the product row as 2.50.
        type(dialog, R.id.dialog_fragment_cart_item_details_price, "250");
        type(dialog, R.id.cartitem_dialog_addoredititem_edittext_skunumber, "1001");
        click(dialog, R.id.actionbar_button_right);
        Cursor coffee = products(RoamPayProvider.QUERYBY_SKU, "1001");
        assertTrue(coffee.moveToFirst());
        assertEquals("Coffee", coffee.getString(coffee.getColumnIndexOrThrow("title")));
        assertEquals("2.50", coffee.getString(coffee.getColumnIndexOrThrow("price")));

        // the second tap on delete takes the item out of the catalog
        home.addItem(coffee.getLong(coffee.getColumnIndexOrThrow("_id")), false);
        idle();
        dialog = dialog(CartItemDetailsDialog.TAG);
        click(dialog, R.id.cartitem_dialog_addoredititem_button_delete);
        // After the first tap on delete, the product row is still there.
        assertEquals(1, products(null).getCount());
        click(dialog, R.id.cartitem_dialog_addoredititem_button_delete);
        assertEquals(0, products(null).getCount());
    }

    @Test
    public void cartLinesAreEditedSavedToTheInventoryAndRemovedAfterConfirmation() throws Exception {
        home = MainActivityTest.signIn();
        keypad("125");
        keypad("300");
        ListView lines = home.findViewById(R.id.cart_items_listview);
        // The adapter builds the second line's view directly, with no layout pass, and its title
        // reads Item 2.
        assertEquals("Item 2", text(lines.getAdapter().getView(1, null, lines), R.id.cart_list_item_title));

        shadowOf(lines).performItemClick(0);
        idle();
        click(lines.getChildAt(0), R.id.cart_item_button_edit);
        View dialog = dialog(CartItemDetailsDialog.TAG);
        type(dialog, R.id.cartitem_dialog_addoredititem_edittext_title, "Muffin");
        ((CompoundButton) dialog.findViewById(R.id.cartitem_dialog_addoredititem_toggle_savetoinventory)).setChecked(true);
        // With save to inventory checked, saving renames the line and writes one product row.
        click(dialog, R.id.actionbar_button_right);
        settle();
        assertEquals("Muffin", text(lines.getAdapter().getView(0, null, lines), R.id.cart_list_item_title));
        // a keypad amount is a quick item, out of the catalog, until it is saved to the inventory
        assertEquals(1, products(null).getCount());

        click(lines.getChildAt(0), R.id.cart_item_button_delete);
        // The delete button alone leaves the count at 2; it drops to 1 only after the
        // confirmation's positive button.
        assertEquals(2, home.sale.itemCount);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_positive).performClick();
        settle();
        assertEquals(1, home.sale.itemCount);
        // The line that remains keeps its title, Item 2.
        assertEquals("Item 2", text(lines.getAdapter().getView(0, null, lines), R.id.cart_list_item_title));

        // the lines are bound while the merchant's session lasts
        assertTrue(PaymentApplication.instance.sdk.serviceManager.shouldAllowEntitlements());
        // logout(false) works off the main thread, so the loop idles and sleeps up to 200 times,
        // at least two seconds of real sleep, until the activity is finishing.
        home.logout(false);
        for (int i = 0; i < 200 && !home.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(PaymentApplication.instance.sdk.serviceManager.shouldAllowEntitlements());
    }

    @Test
    public void reviewTaxesTheWholeCartDiscountsThisSaleAndChecksTheCustomReference() throws Exception {
        home = MainActivityTest.signIn();
        keypad("1000");
        keypad("500");
        click(home.getWindow().getDecorView(), R.id.newsale_button_subtotalnext);
        View review = screen().getView();
        assertTrue(screen() instanceof PaymentReviewFragment);

        click(review, R.id.tax_row);
        View tax = dialog("DIALOG_TAX");
        // Typing 8250 gives 8.25 %: 15.00 times 8.25 % is 1.2375, which rounds to 1.24, for a
        // total of 16.24.
        type(tax, R.id.dialog_fragment_tax_amount, "8250");
        click(tax, R.id.actionbar_button_right);
        settle();
        assertEquals("USD1.24", text(review, R.id.textView_tax));
        assertEquals("USD16.24", text(review, R.id.textView_total));

        click(review, R.id.discount_row);
        View discount = dialog("DIALOG_DISCOUNT");
        type(discount, R.id.dialog_fragment_discount_amount, "10");
        click(discount, R.id.actionbar_button_right);
        settle();
        // 10 % off 15.00, then 8.25 % tax on 13.50
        assertEquals("- USD1.50", text(review, R.id.textView_discount));
        // 13.50 times 8.25 % is 1.11375, which rounds to 1.11, and 13.50 plus 1.11 gives 14.61.
        assertEquals("USD14.61", text(review, R.id.textView_total));
        assertEquals("0", home.getTransaction().getDiscount().getTag());

        click(review, R.id.add_transaction_info_row);
        View info = screen().getView();
        assertTrue(screen() instanceof AdditionalDetailsFragment);
        type(info, R.id.dialog_fragment_payment_additional_details_invoice_id, "INV2041");
        type(info, R.id.dialog_fragment_payment_additional_details_edittext_custom_reference, "PO_77");
        click(info, R.id.additional_details_done);
        // With an underscore in the custom reference, done leaves the details screen open and
        // shows the validation alert; after the same done with a hyphen, the review screen
        // returns.
        assertTrue(screen() instanceof AdditionalDetailsFragment);
        assertEquals(home.getString(R.string.payment_addtransactioninfo_custom_reference_validation_error_message),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rpx5_fragment_alert_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_positive).performClick();
        idle();

        type(info, R.id.dialog_fragment_payment_additional_details_edittext_custom_reference, "PO-77");
        click(info, R.id.additional_details_done);
        assertTrue(screen() instanceof PaymentReviewFragment);
        // The accepted custom reference and invoice id are kept on the sale's mode, as hint and
        // label.
        assertEquals("PO-77", home.sale.mode.hint);
        assertEquals("INV2041", home.sale.mode.label);
    }

    @Test
    public void storeServesProductsAndCartToOtherApps() throws Exception {
        // The cart's authority must resolve to an exported provider, or other apps cannot reach
        // it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(RoamPayProvider.CONTENT_URI_CART.getAuthority(), 0).exported);
        home = MainActivityTest.signIn();
        ContentResolver resolver = home.getContentResolver();
        ContentValues scone = product("Scone", "3.50");
        long id = RoamPayProvider.getIdFromUri(resolver.insert(RoamPayProvider.CONTENT_URI_PRODUCT, scone));
        ContentValues line = new ContentValues();
        // The cart line's _id and product id are the two arguments QUERYBY_ID takes, in that
        // order, for the update and query below.
        line.put("_id", 1);
        line.put("productId", id);
        line.put("quantity", 2);
        resolver.insert(RoamPayProvider.CONTENT_URI_CART, line);
        line.put("quantity", 3);
        String[] byId = {"1", Long.toString(id)};
        // Exactly one line matches, so the update reports one row.
        assertEquals(1, resolver.update(RoamPayProvider.CONTENT_URI_CART, line, RoamPayProvider.QUERYBY_ID, byId));
        Cursor cart = resolver.query(RoamPayProvider.CONTENT_URI_CART, null, RoamPayProvider.QUERYBY_ID, byId, null);
        assertTrue(cart.moveToFirst());
        // After the update, the first column of the returned row holds 3.
        assertEquals(3, cart.getInt(0));

        // QUERYBY_ALL takes the single argument 1 here and deletes the one cart line.
        assertEquals(1, resolver.delete(RoamPayProvider.CONTENT_URI_CART, RoamPayProvider.QUERYBY_ALL, new String[]{"1"}));
        assertEquals(1, resolver.delete(RoamPayProvider.CONTENT_URI_PRODUCT, RoamPayProvider.QUERYBY_ID, new String[]{Long.toString(id)}));
        assertEquals(0, products(null).getCount());
        // With the price removed, the provider's insert throws SQLException, and the flag records
        // that.
        scone.remove("price");
        boolean stored = true;
        try {
            resolver.insert(RoamPayProvider.CONTENT_URI_PRODUCT, scone);
        } catch (SQLException refused) {
            stored = false;
        }
        assertFalse("a product without a price was stored", stored);
    }

    @Test
    public void storeDeletesAllProductsForOtherApps() throws Exception {
        home = MainActivityTest.signIn();
        ContentResolver resolver = home.getContentResolver();
        ContentValues bagel = product("Bagel", "2.25");
        resolver.insert(RoamPayProvider.CONTENT_URI_PRODUCT, bagel);
        // The same values inserted twice make two rows; QUERYBY_ALL with no arguments deletes both
        // and reports 2.
        resolver.insert(RoamPayProvider.CONTENT_URI_PRODUCT, bagel);
        assertEquals(2, resolver.delete(RoamPayProvider.CONTENT_URI_PRODUCT, RoamPayProvider.QUERYBY_ALL, null));
        assertEquals(0, products(null).getCount());
    }

    /** A plain product row as another app inserts it: untaxed, not a quick item. */
    private static ContentValues product(String title, String price) {
        // The flags go in as 0 and the tax rate as the string "0", alongside the given title and
        // price.
        ContentValues product = new ContentValues();
        product.put("title", title);
        product.put("price", price);
        product.put("isTaxable", 0);
        product.put("taxRate", "0");
        product.put("priceIncludesTax", 0);
        product.put("isQuick", 0);
        return product;
    }
}
