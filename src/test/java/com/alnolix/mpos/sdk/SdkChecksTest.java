/*
 * Robolectric tests of checks the SDK applies itself, before any call reaches the native layer.
 * They cover null or out-of-range arguments to its user, payment and device calls. They cover the
 * order a reader needs, a device type before initialization. They also cover what a transaction
 * request carries: a UUID-shaped client id, a 14-digit creation time and the locale from the
 * shared preference, all surviving a Parcel round trip. The last test converts a keyed sale
 * response that has no EMV fields to JSON.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the SDK checks and builds itself before anything reaches the native layer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkChecksTest {

    @Test
    public void argumentsAreCheckedBeforeTheCall() {
        // The SDK is used as a process-wide singleton, so any state set on it here is visible to
        // later tests.
        Ingenico ingenico = Ingenico.getInstance();
        IllegalArgumentException noUser = assertThrows(IllegalArgumentException.class,
                () -> ingenico.user().login(null, "secret", (code, profile) -> { }));
        assertEquals("username cannot be null", noUser.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ingenico.payment().processCashTransaction(null, null));
        // The value 66 is refused by waitForCardRemoval with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ingenico.device().waitForCardRemoval(66, code -> { }));
    }

    @Test
    public void readerCallsNeedTypeThenInitialization() {
        // A new PaymentDevice has no device type, so every reader call fails on that check first.
        PaymentDevice device = new PaymentDevice();
        IllegalStateException noType = assertThrows(IllegalStateException.class, () -> device.getBatteryLevel((code, level) -> { }));
        assertTrue(noType.getMessage().startsWith("DeviceType not set"));

        // The list mixes a USB-capable type with one that is not. The message ends with only the
        // unsupported name, so the supported first entry is not reported.
        IllegalArgumentException notUsb = assertThrows(IllegalArgumentException.class,
                () -> device.setUSBDeviceTypes(Arrays.asList(DeviceType.RP450c, DeviceType.G4x)));
        assertTrue(notUsb.getMessage().endsWith("Unsupported device types found - G4x"));

        // Once a type is set, the same call fails on the next precondition, initialization. The
        // checks run in that order: type, then initialization.
        device.setDeviceType(DeviceType.MOBY3000);
        IllegalStateException notInitialized = assertThrows(IllegalStateException.class, () -> device.getBatteryLevel((code, level) -> { }));
        assertEquals("Device is not yet initialized, see initialize", notInitialized.getMessage());
        // A list holding this single type is refused by setDeviceTypes.
        assertThrows(IllegalArgumentException.class, () -> device.setDeviceTypes(Arrays.asList(DeviceType.RP45BT)));
    }

    @Test
    public void requestsCarryIdTimeLocaleAndSurviveAParcel() {
        // Requests read their locale from the singleton's preference, which is set back to null at
        // the end of the test.
        Ingenico.getInstance().preference = new Preference.Builder().setLocale(Locale.CANADA_FRENCH).build();
        CashSaleTransactionRequest cash = new CashSaleTransactionRequest(new Amount("CAD", 1500), false);
        CashSaleTransactionRequest second = new CashSaleTransactionRequest(new Amount("CAD", 1500), false);
        assertEquals(TransactionType.CashSale, cash.getType());
        // The id matches a 36-character hex-and-hyphen form, the text shape of a UUID. Two
        // requests built the same way get different ids.
        assertTrue(cash.getClientTransactionId().matches("[0-9a-f-]{36}"));
        assertTrue(!cash.getClientTransactionId().equals(second.getClientTransactionId()));
        assertTrue(cash.getCreatedTime().matches("\\d{14}"));
        assertEquals(Locale.CANADA_FRENCH, cash.getLocale());

        KeyedCardSaleTransactionRequest keyed = new KeyedCardSaleTransactionRequest(
                new Card("4111111111111111", "1230", "02139", "123", POSEntryMode.Keyed), new Amount("CAD", 2500), false);
        Parcel parcel = Parcel.obtain();
        keyed.writeToParcel(parcel, 0);
        // Reading must start where writing began. Without the rewind, createFromParcel would read
        // from the end of the data.
        parcel.setDataPosition(0);
        KeyedCardSaleTransactionRequest copy = KeyedCardSaleTransactionRequest.CREATOR.createFromParcel(parcel);
        assertEquals(keyed.getClientTransactionId(), copy.getClientTransactionId());
        assertEquals("4111111111111111", copy.getCard().getCardNumber());
        assertEquals(POSEntryMode.Keyed, copy.getCard().getPOSEntryMode());
        assertEquals(Integer.valueOf(2500), copy.getAmount().getTotal());
        Ingenico.getInstance().preference = null;
    }

    @Test
    public void keyedSaleResultWithoutEmvDataConvertsToJson() {
        // The long constructor takes many nulls, including every EMV-related field. The test only
        // needs toJSON to succeed and to keep the authorization code under "authCode".
        TransactionResponse keyed = new TransactionResponse(2500, "42", "T1", null, null, null, null, "1",
                POSEntryMode.Keyed, null, "************1111", "1230", null, new Amount("USD", 2500),
                new TokenResponseParameters(TokenResponseParameters.TokenResponseCode.Unknown, null, null, null, null),
                "G1", TransactionResponseCode.Approved, CardType.Visa, null, null, null, null, null, null, null,
                TransactionType.CreditSale, null, null, null, null, null, null, null, null, "00", null);
        assertEquals("42", keyed.toJSON().optString("authCode"));
    }
}
