/*
 * Checks that ShopDatabase stores and restores TerminalConfig settings per user. saveConfiguration
 * and loadConfiguration carry the options the merchant may edit, while saveProfile and loadProfile
 * carry the whole profile. Each test saves a config through forUser, loads it into a fresh config
 * and compares fields; the editable state of the config being loaded decides which stored values
 * it takes.
 */
package app.storage.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.roam.types.TenderType2;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.DimensionFlags;
import app.settings.flags.variant.TaggedFlags;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Terminal settings saved to and restored from the user's ShopDatabase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShopDatabaseConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editableSettingsRoundTripThroughTheConfigurationTable() {
        TerminalConfig edited = new TerminalConfig();
        edited.getSignatureCapture().setEnabled(false);
        edited.getDefaultLocale().code = "fr-CA";
        edited.getTips().setDimensions(15, 18, 20);  // not editable: never stored
        // The user is saved as "Merchant" and loaded as "merchant", and both reach the same file.
        assertTrue(ShopDatabase.forUser(context, "Merchant").saveConfiguration(edited));

        // The file is per user, whatever the case of the name.
        TerminalConfig loaded = new TerminalConfig();
        assertTrue(ShopDatabase.forUser(context, "merchant").loadConfiguration(loaded));
        assertFalse(loaded.getSignatureCapture().enabled6);
        assertEquals("fr-CA", loaded.getDefaultLocale().code);
        // The tip dimensions set above do not come back, so width stays 0.
        assertEquals(0, loaded.getTips().width);

        // Stored values reach only settings that are editable in the config being loaded.
        TerminalConfig locked = new TerminalConfig();
        // With signature capture locked, the stored false is ignored and the default true remains.
        locked.getSignatureCapture().editable = false;
        ShopDatabase.forUser(context, "merchant").loadConfiguration(locked);
        assertTrue(locked.getSignatureCapture().enabled6);
    }

    /** Options that the merchant's profile lets it change, as the gateway's profile gives them. */
    private static TerminalConfig editableProfile() {
        // Puts flag objects for tax, discount, tips and small-ticket contactless into configs, so
        // these four options are saved and applied.
        TerminalConfig config = new TerminalConfig();
        config.configs.put(TerminalConfig.ConfigKey.TAX, new AmountFlags(true, true, true, true));
        config.configs.put(TerminalConfig.ConfigKey.DISCOUNT, new TaggedFlags(true, true, true, true));
        config.configs.put(TerminalConfig.ConfigKey.TIPS, new DimensionFlags(true, true, true, true));
        config.configs.put(TerminalConfig.ConfigKey.SMALL_TICKET_CONTACTLESS, new CountedFlags(true, true, false, true));
        return config;
    }

    @Test
    public void transactionOptionsComeBackAsTheMerchantLeftThem() {
        TerminalConfig edited = editableProfile();
        edited.getTax().amount = new BigDecimal("8.250");
        edited.getDiscount().setTag("10");
        edited.getTips().setDimensions(18, 20, 25);
        edited.getTips().setEnabled(false);
        edited.getSmallTicketContactless().setEnabled(false);
        assertTrue(ShopDatabase.forUser(context, "shop").saveConfiguration(edited));

        // The values are loaded into another editable profile; a plain TerminalConfig would leave
        // tips untouched, as the first test shows.
        TerminalConfig loaded = editableProfile();
        assertTrue(ShopDatabase.forUser(context, "shop").loadConfiguration(loaded));
        // The scale is kept, so 8.250 comes back with three decimals.
        assertEquals("8.250", loaded.getTax().amount.toPlainString());
        assertEquals("10", loaded.getDiscount().getTag());
        // setDimensions(18, 20, 25) stores 20 as height, the second value.
        assertEquals(20, loaded.getTips().height);
        assertFalse(loaded.getTips().enabled8);
        assertFalse(loaded.getSmallTicketContactless().enabled2);
    }

    @Test
    public void profileRoundTripRestoresEveryEntry() {
        TerminalConfig profile = new TerminalConfig();
        profile.getSessionTimeout().value = 15;
        profile.getCurrency().currencyCode = "EUR";
        profile.getCurrency().currencyNumber = 978;
        // A mutable ArrayList holds the single tender type the profile stores.
        profile.getTenderTypes().items = new ArrayList<>(Collections.singletonList(TenderType2.Cash));
        profile.getTax().enabled = true;
        ShopDatabase db = ShopDatabase.forUser(context, "merchant");
        // saveProfile stores session timeout, currency, tender types and tax without using any
        // editable flags.
        assertTrue(db.saveProfile(profile));

        TerminalConfig restored = new TerminalConfig();
        assertTrue(db.loadProfile(restored));
        assertEquals(15, restored.getSessionTimeout().value);
        assertEquals("EUR", restored.getCurrency().getCurrencyCode());
        assertEquals(978, restored.getCurrency().getNumericCode());
        assertEquals(Collections.singletonList(TenderType2.Cash), restored.getTenderTypes().items);
        assertTrue(restored.getTax().enabled);
    }
}
