/*
 * Exercises the settings screen of the signed-in app under Robolectric: category routing, a
 * transaction option kept across logout, the tax and tip dialogs, the receipt merchant info with
 * its logo, password change, and the help versions pane. Each test signs in, opens
 * SettingsFragment and picks a row through category(), then drives the dialogs it finds by tag.
 * Account data lives in static fields of NativeHelper, which one test edits and tearDown clears
 * through reflection.
 */
package app.settings.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.idle;
import static com.allavik.roampayx.library.ui.newsale.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.newsale.MainActivity;
import com.allavik.roampayx.library.ui.newsale.MainActivityTest;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import app.payment.tender.NewSaleFragment;

/** Settings on the home screen, signed in with accounts of the gateway stand-in (stubs/accounts.properties). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Activity set by signIn at the start of each test; all view and dialog lookups go through it.
     */
    private MainActivity home;

    @After
    public void tearDown() {
        MainActivityTest.reset();
        // the gateway stand-in reads its accounts anew: a password changed here is not the next test's
        ReflectionHelpers.setStaticField(NativeHelper.class, "accounts", null);
    }

    /** Opens the category's pane from the settings list. */
    private Fragment category(int row) {
        // Row indexes follow the order listed in eachCategoryOpensItsPane.
        shadowOf((ListView) home.findViewById(R.id.fragment_settings_category_listview)).performItemClick(row);
        idle();
        // Returns the settings screen's current child so that callers can check its class or read
        // its views.
        return home.getSettingsScreen().getCurrentFragment();
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private <T extends Fragment> T dialog(String tag) {
        @SuppressWarnings("unchecked")
        T dialog = (T) home.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog;
    }

    private static void click(View view) {
        // Unlike the printer tests' click, no unthrottle runs here; idle only lets posted UI work
        // finish.
        view.performClick();
        idle();
    }

    @Test
    public void eachCategoryOpensItsPane() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        MainActivityTest.open(home, SettingsFragment.class);
        // rows: Transactions, Receipt, Receipt printers, Security, Manage readers (its presenter comes with the pairing screens), Help
        Class<?>[] panes = {TransactionsSettingsFragment.class, ReceiptSettingsFragment.class, ReceiptPrintersFragment.class,
                SecuritySettingsFragment.class, null, HelpDialogFragment.class};
        // Null entries are skipped, and each back press returns to the category list so the next
        // row click finds the list view.
        for (int row = 0; row < panes.length; row++) {
            if (panes[row] != null) {
                assertEquals(panes[row], category(row).getClass());
                home.onBackPressed();
                idle();
            }
        }
    }

    @Test
    public void aChangedOptionIsReadBackAfterLoggingInAgain() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        MainActivityTest.open(home, SettingsFragment.class);
        category(0);
        // In the Transactions pane, the tip toggle starts on and this click turns tips off.
        click(view(R.id.toggle_tip));
        assertFalse(home.getTransaction().getTips().enabled8);
        MainActivityTest.open(home, NewSaleFragment.class);

        // Logout first asks for confirmation in an alert; its positive button confirms, and
        // nextStarted returns the activity that was launched.
        click(view(R.id.navigationdrawer_button_logout));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_positive));
        assertNotNull(MainActivityTest.nextStarted(home));
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        // The option is still off after a fresh sign-in, so it was stored for the user and not
        // only held in the previous session's memory.
        assertFalse(home.getTransaction().getTips().enabled8);
    }

    @Test
    public void customTaxRateAndTipPresets() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        MainActivityTest.open(home, SettingsFragment.class);
        category(0);
        click(view(R.id.rpx5_settings_transactions_row_tax));
        DecimalInputDialog tax = dialog("customtax");
        // Typed digits carry three decimals: 8250 becomes 8.25 as a BigDecimal, and the title
        // shows it as 8.250%.
        tax.amountInput.setText("8250");
        click(tax.confirmButton);
        assertEquals(new BigDecimal("8.25"), home.getTransaction().getTax().amount);
        assertEquals("Tax (8.250%)", ((TextView) view(R.id.title_tax)).getText().toString());

        // a preset of 0 % is refused and the presets stay as they were
        int firstPreset = home.getTransaction().getTips().width;
        click(view(R.id.row_tip));
        TipConfigDialog tips = dialog("DIALOG_CONFIGURE_TIPS");
        tips.tipAmount1Edit.setText("18");
        tips.tipAmount2Edit.setText("0");
        // The right action button saves; with a preset of 0 it shows the invalid-amount dialog
        // instead of storing anything.
        click(tips.getView().findViewById(R.id.actionbar_button_right));
        assertNotNull(dialog("DIALOG_INVALID_TIP_AMOUNT"));
        assertEquals(firstPreset, home.getTransaction().getTips().width);
    }

    @Test
    public void receiptDetailsWithALogoGoToTheGateway() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        MainActivityTest.open(home, SettingsFragment.class);
        category(1);
        // a gallery is installed; it answers with a picture
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // A 40×40 PNG written to the cache directory is the picture that the gallery returns.
        File picture = new File(home.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(view(R.id.rpx5_settings_receipt_row_edit));
        MerchantInfoDialogFragment edit = dialog("edit_receipt");
        waitFor(() -> edit.profileLoaded);
        click(edit.logoView);
        click(edit.getView().findViewById(R.id.existing_button));
        // Delivers the picture's file URI as a RESULT_OK answer to the intent the dialog started,
        // as if the gallery had returned it.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        idle();
        edit.messageField.setText("Thanks!");
        edit.emailField.setText("shop@mail");
        click(edit.getView().findViewById(R.id.actionbar_button_right));
        assertNotNull(dialog("email_invalid"));

        edit.emailField.setText("shop@mail.example");
        click(edit.getView().findViewById(R.id.actionbar_button_right));
        // The dialog closes only after the save finishes; reopening it reloads the profile, which
        // shows that message, email and logo were stored.
        waitFor(() -> dialog("edit_receipt") == null);
        click(view(R.id.rpx5_settings_receipt_row_edit));
        MerchantInfoDialogFragment saved = dialog("edit_receipt");
        waitFor(() -> saved.profileLoaded);
        assertEquals("Thanks!", saved.messageField.getText().toString());
        assertEquals("shop@mail.example", saved.emailField.getText().toString());
        assertNotNull(saved.logoView.getDrawable());
    }

    @Test
    public void receiptLogoStaysWhenOnlyTheMessageChanges() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // the gateway holds the merchant's logo inline
        Object account = ReflectionHelpers.getStaticField(NativeHelper.class, "user");
        ReflectionHelpers.<EmailReceiptInfo>getField(account, "receiptInfo").logoBase64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        MainActivityTest.open(home, SettingsFragment.class);
        category(1);

        click(view(R.id.rpx5_settings_receipt_row_edit));
        MerchantInfoDialogFragment edit = dialog("edit_receipt");
        waitFor(() -> edit.profileLoaded);
        edit.messageField.setText("Thanks!");
        // Only the message field changed before this save, and the assertions below check that the
        // logo set beforehand is still present.
        click(edit.getView().findViewById(R.id.actionbar_button_right));
        waitFor(() -> dialog("edit_receipt") == null);
        EmailReceiptInfo saved = ReflectionHelpers.getField(account, "receiptInfo");
        assertEquals("Thanks!", saved.getMerchantMessage());
        assertNotNull(saved.getLogoBase64());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentPassword() throws Exception {
        // The shop account is used here because this test changes its password, and tearDown
        // resets the accounts afterwards.
        home = MainActivityTest.signIn("shop", "Shop1234!");
        MainActivityTest.open(home, SettingsFragment.class);
        category(3);
        click(view(R.id.rpx5_settings_button_changepassword));
        ChangePasswordDialog change = dialog("change_password");
        // The new password and its confirmation match, so only the wrong current password can
        // cause the error shown.
        change.oldPasswordInput.setText("Wrong1234");
        change.newPasswordInput.setText("Shop5678!");
        change.confirmPasswordInput.setText("Shop5678!");
        click(change.rightButton);
        waitFor(() -> change.errorText.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.settings_security_dialog_changepassword_incorrect_current_password),
                change.errorText.getText().toString());

        change.oldPasswordInput.setText("Shop1234!");
        // A new password containing a space leaves the save button disabled.
        change.newPasswordInput.setText("Shop 5678");
        change.confirmPasswordInput.setText("Shop 5678");
        assertFalse(change.rightButton.isEnabled());
        change.newPasswordInput.setText("Shop5678!");
        change.confirmPasswordInput.setText("Shop5678!");
        // With the correct current password and a valid new one, the change succeeds and the
        // success layout appears.
        click(change.rightButton);
        waitFor(() -> change.successLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, change.successLayout.getVisibility());
    }

    @Test
    public void helpShowsTheAppAndSdkVersions() throws Exception {
        home = MainActivityTest.signIn("merchant", "Merchant1!");
        MainActivityTest.open(home, SettingsFragment.class);
        // Row 5 is Help; its versions button replaces the current settings child with
        // AppVersionsFragment.
        category(5);
        click(view(R.id.settings_help_button_versions));
        AppVersionsFragment versions = (AppVersionsFragment) home.getSettingsScreen().getCurrentFragment();
        assertEquals("1.0", versions.appVersionLabel.getText().toString());
        assertEquals("2.7.1.4", versions.sdkVersionLabel.getText().toString());
    }
}
