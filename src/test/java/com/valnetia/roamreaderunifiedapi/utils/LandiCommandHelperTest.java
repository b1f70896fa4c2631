/*
 * Checks the hex command strings LandiCommandHelper builds. Inner frames run from STX 02 to ETX 03
 * followed by an LRC, and transaction commands carry TLV tags taken from a parameter map.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Command framing: the STX..ETX+LRC inner frames and the TLV-carrying transaction commands. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiCommandHelperTest {

    @Test
    public void innerFramesCarryStxEtxAndLrcOverEverythingButStx() {
        // XOR of 39, 30, 2E, 36 and 03 is 0x12.
        assertEquals("12", HexUtils.calculateLrc("39302E3603"));
        // Length 0006 counts the six bytes 02 35 35 2E 03 2D, and 2D is 35^35^2E^03; the trailing
        // 00 sits outside that length.
        assertEquals("FF841E00060235352E032D00", LandiCommandHelper.getRequestStateInformationCommand());
        // friendly name "AB" goes in as ASCII hex; LRC 0x10 covers 39 30 2E 37 41 42 03
        assertEquals("FF840B00090239302E374142031000", LandiCommandHelper.getSelectRsaOaepPublicKeyCommand("AB"));
    }

    @Test
    public void completeTransactionCarriesValidTagsAndRewritesHostAnswerForRp350x() {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        data.put(Parameter.Command, Command.EMVCompleteTransaction);
        data.put(Parameter.ResultofOnlineProcess, "01");
        data.put(Parameter.AuthorizationResponseCode, "3130");
        data.put(Parameter.PAN, "4111111111111111");

        assertEquals("FF811500000EDFAE0101018903123456" + "8A02303000",
                LandiCommandHelper.getTransactionCommand(DeviceType.RP350x, data));
        // The rewrite is made in the caller's map too, not only in the returned command.
        assertEquals("3030", data.get(Parameter.AuthorizationResponseCode));

        data.put(Parameter.Command, Command.ReadVersion);
        // Commands that are not transaction commands get null, not an empty string.
        assertEquals(null, LandiCommandHelper.getTransactionCommand(DeviceType.RP750x, data));
    }
}
