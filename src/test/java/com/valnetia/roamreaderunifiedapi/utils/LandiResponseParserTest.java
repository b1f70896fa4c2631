/*
 * Checks how LandiResponseParser fills parameter maps from reader answers. It covers fixed and
 * length-prefixed fields in raw bytes, card fields taken from track text, TDES PIN-block strings
 * split by position, and magnetic-card answers. A short or malformed PIN block is reported in the
 * map itself as an error code, not thrown.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.Arrays;
import java.util.EnumMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reading response data: fixed and length-prefixed values, track fields, PIN blocks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiResponseParserTest {

    @Test
    public void fixedValuesTakeMaxLengthAndVariableBinaryValuesALengthPrefix() {
        // The date takes the first four bytes; the PAN follows as a two-byte length 0008 and eight
        // bytes, giving sixteen hex digits.
        byte[] response = {0x00, 0x25, 0x12, 0x31, 0x00, 0x08, 0x41, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11};
        EnumMap<Parameter, Object> data = LandiResponseParser.parseParameters(
                Arrays.asList(Parameter.CardExpDate, Parameter.PAN), response);
        assertEquals("251231", data.get(Parameter.CardExpDate));
        assertEquals("4111111111111111", data.get(Parameter.PAN));
        // A successful parse leaves ResponseCode unset, not Success.
        assertEquals(null, data.get(Parameter.ResponseCode));
    }

    @Test
    public void track2FillsCardFieldsTrack1OnlyWhatIsMissing() {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        // Track text goes in as ASCII hex, the form parseTrackDataFields reads.
        data.put(Parameter.Track2Data, HexUtils.convertASCII2HexaDecimal(";4111111111111111=25121010000?"));
        data.put(Parameter.Track1Data, HexUtils.convertASCII2HexaDecimal("%B4111111111111111^DOE/JANE^2612101?"));
        LandiResponseParser.parseTrackDataFields(data);
        assertEquals("4111111111111111", data.get(Parameter.PAN));
        // Track 1 says 2612, but the date from track 2 is kept, because track 1 fills only what is
        // still missing.
        assertEquals("2512", data.get(Parameter.CardExpDate));
        // All but the last four of the sixteen digits are masked: twelve asterisks then 1111.
        assertEquals("************1111", data.get(Parameter.RedactedCardNumber));
        // Track 2 has no name, so the holder name comes from track 1.
        assertEquals("DOE/JANE", data.get(Parameter.CardHolderName));
    }

    @Test
    public void tdesPinBlockSplitsIntoBlockKsnAndMacAndShortOnesFail() {
        // The split is by position: 16 hex digits of block, 20 of KSN, and the remainder as MAC.
        String block = "0123456789ABCDEF" + "FFFF9876543210E00001" + "AABB";
        EnumMap<Parameter, Object> data = LandiResponseParser.parseTDESBlockPINKeypadControlResponse(block);
        assertEquals("0123456789ABCDEF", data.get(Parameter.EncryptedIsoPinBlock));
        assertEquals("FFFF9876543210E00001", data.get(Parameter.KSN));
        assertEquals("AABB", data.get(Parameter.MACData));
        data = LandiResponseParser.parseTDESBlockPINKeypadControlResponse("0123");
        // A block shorter than the fixed fields gives an error in the map instead of throwing.
        assertEquals(ResponseCode.Error, data.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidCommandResponse, data.get(Parameter.ErrorCode));
    }

    @Test
    public void tracksReadTheirFullUnsignedLengthAndATrack1OnlySwipeIsRead() {
        byte[] response = new byte[6 + 200];
        response[1] = 4;
        response[4] = 0x00;
        // The length bytes 00 C8 must read as 200, not as a negative signed byte, so 200 bytes of
        // track give 400 hex characters.
        response[5] = (byte) 200;
        response[6] = 0x3B;
        EnumMap<Parameter, Object> data = LandiResponseParser.parseMagneticCardData(response);
        assertEquals(400, ((String) data.get(Parameter.VirtualTrackData)).length());
        // A five-byte answer that holds only track 1 still yields Track1Data and no error code.
        data = LandiResponseParser.parseReadMagneticCardDataCommandResponse(new byte[]{0x00, 0x00, 0x02, 0x05, 0x22});
        assertEquals("2542", data.get(Parameter.Track1Data));
        assertEquals(null, data.get(Parameter.ResponseCode));
    }
}
