package app.settings.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.login.LoginActivity;
import com.allavik.roampayx.library.ui.newsale.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.payment.tender.FragmentDescriptor;
import app.payment.tender.NewSaleFragment;
import app.reader.ui.ConnectivityReceiver;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;

/** Settings on the home screen, signed in with accounts of the gateway stand-in (stubs/accounts.properties). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity home;

    @After
    public void tearDown() {
        ConnectivityReceiver.instance = null;
        ThrottledClickListener.lastClickTime = 0;
        ThrottledClickListener.lastClickedViewId = 0;
        ThrottledItemClickListener.lastItemClickTime = 0;
    }

    private void signIn(String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("INTENTEXTRA_DONT_ANIMATE", true)).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
        login.findViewById(R.id.login_button_login).performClick();
        home = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the main looper until the gateway's answer, worked out off the main thread, has come. */
    private static void until(BooleanSupplier answered) throws InterruptedException {
        for (int i = 0; i < 200 && !answered.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private void drawer(Class<?> screenClass) {
        ListView drawer = home.findViewById(R.id.navigationdrawer_list);
        for (int row = 0; row < drawer.getCount(); row++) {
            if (((FragmentDescriptor) drawer.getItemAtPosition(row)).fragmentClass == screenClass) {
                shadowOf(drawer).performItemClick(row);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row for " + screenClass.getSimpleName());
    }

    /** Opens the category's pane from the settings list. */
    private Fragment category(int row) {
        shadowOf((ListView) home.findViewById(R.id.fragment_settings_category_listview)).performItemClick(row);
        idle();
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
        view.performClick();
        idle();
    }

    @Test
    public void eachCategoryOpensItsPane() throws Exception {
        signIn("merchant", "Merchant1!");
        drawer(SettingsFragment.class);
        // rows: Transactions, Receipt, Receipt printers, Security, Manage readers (its presenter comes with the pairing screens), Help
        Class<?>[] panes = {TransactionsSettingsFragment.class, ReceiptSettingsFragment.class, ReceiptPrintersFragment.class,
                SecuritySettingsFragment.class, null, HelpDialogFragment.class};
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
        signIn("merchant", "Merchant1!");
        drawer(SettingsFragment.class);
        category(0);
        click(view(R.id.toggle_tip));
        assertFalse(home.getTransaction().getTips().enabled8);
        drawer(NewSaleFragment.class);

        click(view(R.id.navigationdrawer_button_logout));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_positive));
        assertNotNull(nextStarted(home));
        signIn("merchant", "Merchant1!");
        assertFalse(home.getTransaction().getTips().enabled8);
    }

    @Test
    public void customTaxRateAndTipPresets() throws Exception {
        signIn("merchant", "Merchant1!");
        drawer(SettingsFragment.class);
        category(0);
        click(view(R.id.rpx5_settings_transactions_row_tax));
        DecimalInputDialog tax = dialog("customtax");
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
        click(tips.getView().findViewById(R.id.actionbar_button_right));
        assertNotNull(dialog("DIALOG_INVALID_TIP_AMOUNT"));
        assertEquals(firstPreset, home.getTransaction().getTips().width);
    }

    @Test
    public void receiptDetailsWithALogoGoToTheGateway() throws Exception {
        signIn("merchant", "Merchant1!");
        drawer(SettingsFragment.class);
        category(1);
        // a gallery is installed; it answers with a picture
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        File picture = new File(home.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(view(R.id.rpx5_settings_receipt_row_edit));
        MerchantInfoDialogFragment edit = dialog("edit_receipt");
        until(() -> edit.profileLoaded);
        click(edit.logoView);
        click(edit.getView().findViewById(R.id.existing_button));
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        idle();
        edit.messageField.setText("Thanks!");
        edit.emailField.setText("shop@mail");
        click(edit.getView().findViewById(R.id.actionbar_button_right));
        assertNotNull(dialog("email_invalid"));

        edit.emailField.setText("shop@mail.example");
        click(edit.getView().findViewById(R.id.actionbar_button_right));
        until(() -> dialog("edit_receipt") == null);
        click(view(R.id.rpx5_settings_receipt_row_edit));
        MerchantInfoDialogFragment saved = dialog("edit_receipt");
        until(() -> saved.profileLoaded);
        assertEquals("Thanks!", saved.messageField.getText().toString());
        assertEquals("shop@mail.example", saved.emailField.getText().toString());
        assertNotNull(saved.logoView.getDrawable());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentPassword() throws Exception {
        signIn("shop", "Shop1234!");
        drawer(SettingsFragment.class);
        category(3);
        click(view(R.id.rpx5_settings_button_changepassword));
        ChangePasswordDialog change = dialog("change_password");
        change.oldPasswordInput.setText("Wrong1234");
        change.newPasswordInput.setText("Shop5678!");
        change.confirmPasswordInput.setText("Shop5678!");
        click(change.rightButton);
        until(() -> change.errorText.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.settings_security_dialog_changepassword_incorrect_current_password),
                change.errorText.getText().toString());

        change.oldPasswordInput.setText("Shop1234!");
        change.newPasswordInput.setText("Shop 5678");
        change.confirmPasswordInput.setText("Shop 5678");
        assertFalse(change.rightButton.isEnabled());
        change.newPasswordInput.setText("Shop5678!");
        change.confirmPasswordInput.setText("Shop5678!");
        click(change.rightButton);
        until(() -> change.successLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, change.successLayout.getVisibility());
    }

    @Test
    public void helpShowsTheAppAndSdkVersions() throws Exception {
        signIn("merchant", "Merchant1!");
        drawer(SettingsFragment.class);
        category(5);
        click(view(R.id.settings_help_button_versions));
        AppVersionsFragment versions = (AppVersionsFragment) home.getSettingsScreen().getCurrentFragment();
        assertEquals("1.0", versions.appVersionLabel.getText().toString());
        assertEquals("2.7.1.4", versions.sdkVersionLabel.getText().toString());
    }
}
