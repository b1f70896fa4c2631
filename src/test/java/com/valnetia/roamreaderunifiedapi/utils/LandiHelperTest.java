/*
 * Checks two LandiHelper mappings: reader progress codes to ProgressMessage values, and between
 * CommunicationType and the link library's DeviceCommunicationChannel.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader's 0xC0xx progress codes and the channel mapping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiHelperTest {

    @Test
    public void progressCodesMapIgnoringCaseWithSharedAndUnknownCodes() {
        assertEquals(ProgressMessage.CardInserted, LandiHelper.getProgressMessage("C000"));
        // Hex case does not matter: lower-case c0e0 maps the same as upper-case codes would.
        assertEquals(ProgressMessage.TransactionVoid, LandiHelper.getProgressMessage("c0e0"));
        // Two different codes, C0E0 and C0ED, share TransactionVoid, so the mapping is not
        // one-to-one.
        assertEquals(ProgressMessage.TransactionVoid, LandiHelper.getProgressMessage("C0ED"));
        assertEquals(ProgressMessage.NotAcceptedRemoveCard, LandiHelper.getProgressMessage("c0ea"));
        assertEquals(ProgressMessage.WaitChipSwipeAndTap, LandiHelper.getProgressMessage("c0b7"));
        // A code with no entry maps to Unknown rather than to null or an exception.
        assertEquals(ProgressMessage.Unknown, LandiHelper.getProgressMessage("c0d3"));
    }

    @Test
    public void usbOpensInTlvModeAndHidReadsBackAsUnknown() {
        // USB is opened as the TLV channel, and that channel maps back to Usb.
        assertEquals(DeviceCommunicationChannel.USB_TLV, LandiHelper.getDeviceCommunicationChannel(CommunicationType.Usb));
        assertEquals(CommunicationType.Usb, LandiHelper.getCommunicationType(DeviceCommunicationChannel.USB_TLV));
        // The HID channel, used during firmware download, has no CommunicationType of its own and
        // reads back as UNKNOWN.
        assertEquals(CommunicationType.UNKNOWN, LandiHelper.getCommunicationType(DeviceCommunicationChannel.USB_HID));
        // An int overload maps 7 to the audio-jack channel.
        assertEquals(DeviceCommunicationChannel.AUDIOJACK, LandiHelper.getDeviceCommunicationChannel(7));
    }
}
