/*
 * Covers two layers: LandiResponse splits a raw answer into data and a trailing two-byte status
 * word, and CommandExchangeCallback maps answers, link errors and progress bytes onto
 * CommandCallback events. Recorder turns each event into a short string in events, so the whole
 * sequence can be checked with one string comparison. Every test gets a new exchange for
 * ReadVersion and an empty event list.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A reader answer's status word, and how the adapter turns answers and link errors into events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiResponseTest {

    private final List<String> events = new ArrayList<>();
    /**
     * An inner-class callback needs an adapter instance to bind to; the command text is only
     * passed along.
     */
    private final LandiCommunicationAdapter.CommandExchangeCallback exchange =
            new LandiCommunicationAdapter().new CommandExchangeCallback(Command.ReadVersion, "FF00010000", new Recorder());

    @Test
    public void statusWordSplitsSuccessSuspendedAndErrors() {
        LandiResponse ok = new LandiResponse(new byte[]{0x01, 0x02, (byte) 0x90, 0x00});
        assertEquals(ResponseCode.Success, ok.responseCode());
        // The two data bytes before the status word are returned as hex.
        assertEquals("0102", ok.getData());
        assertEquals(ResponseCode.Suspended, new LandiResponse(new byte[]{(byte) 0x91, 0x00}).responseCode());
        LandiResponse expired = new LandiResponse(new byte[]{0x6A, (byte) 0x84});
        assertEquals(ErrorCode.CardExpired, expired.getErrorCode());
        // The raw status word stays available as hex alongside the mapped error code.
        assertEquals("6A84", expired.getResponseCode());
    }

    @Test
    public void expiredCardStillSucceedsOtherErrorsAndShortAnswersFail() {
        // The status word 6A84 is stripped and the single data byte 05 is passed on as success,
        // which Recorder logs as "success 1".
        exchange.onReceive(new byte[]{0x05, 0x6A, (byte) 0x84});
        exchange.onReceive(new byte[]{0x6A, (byte) 0x80});
        // One byte is too short to hold a status word, so it is reported as
        // InvalidCommandResponse.
        exchange.onReceive(new byte[]{0x00});
        assertEquals("success 1, error InvalidParameters, error InvalidCommandResponse", String.join(", ", events));
    }

    @Test
    public void cancelIsSwallowedAndUnpluggedUsbMeansNotConnected() {
        // A cancel confirmation adds no event at all.
        exchange.onError(12, "Cancel success.");
        // The same code -10 maps two ways depending on the message: this exact text gives
        // CardReaderNotConnected, anything else the download exchange error.
        exchange.onError(-10, "usb device unpluged");
        exchange.onError(-10, "other");
        // Progress bytes are shown as hex, C00C, and mapped to a ProgressMessage.
        exchange.onProgress(new byte[]{(byte) 0xC0, 0x0C});
        assertEquals("error CardReaderNotConnected, error DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE, progress PleaseInsertCard C00C",
                String.join(", ", events));
    }

    /**
     * Logs one string per event: the error code for errors, and for success only the response
     * length, so tests can check what was stripped.
     */
    private final class Recorder implements CommandCallback {
        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String additionalInfo) {
            events.add("progress " + progressMessage + " " + additionalInfo);
        }

        @Override
        public void onSuccess(Command command, byte[] response) {
            events.add("success " + response.length);
        }

        @Override
        public void onError(Command command, ErrorCode error, String errorResponse, byte[] response) {
            events.add("error " + error);
        }

        @Override
        public void onSuspended(Command command) {
            events.add("suspended");
        }

        @Override
        public void onCommandSent(Command command, String data) {
        }

        @Override
        public void onCommandTimeout(Command command, String errorMessage) {
            events.add("timeout");
        }
    }
}
