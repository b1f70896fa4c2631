/*
 * Checks key-injection transfer framing by giving DataTransfer a Bluetooth link whose exchangeData
 * each test controls. The default link records every sent byte and reports the send as done at
 * once, so SentPack output can be compared byte for byte. Receive tests push frames into onReceive
 * and read them back with RecvPack.
 */
package com.landicorp.rkmssrc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Key-injection transfer frames: STX, version, frame number, length, data, LRC, ETX. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataTransferTest {

    /** The reader's link as the transfer sees it: Bluetooth; each test says what goes over it. */
    private abstract static class BluetoothLink extends CommunicationManagerBase {
        @Override
        public DeviceCommunicationChannel getDeviceCommunicationChannel() {
            // Every link in this test reports the Bluetooth channel, so only exchangeData differs
            // between tests.
            return DeviceCommunicationChannel.BLUETOOTH;
        }
    }

    /**
     * Bytes handed to the default link, in send order. JUnit builds a new instance per test, so it
     * starts empty each time.
     */
    private final List<Byte> sent = new ArrayList<>();
    private final DataTransfer transfer = new DataTransfer();

    {
        // Set in an instance initializer so the recording link is in place before any test runs;
        // the last test replaces it.
        transfer.mManager = new BluetoothLink() {
            @Override
            public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callBack) {
                sent.addAll(data);
                // Reporting the send as OK before returning lets SentPack finish with 0 while no
                // answer frame ever arrives.
                callBack.onSendOK();
                return 0;
            }
        };
    }

    @Test
    public void sentPackFramesDataWithLrcOverLengthAndData() {
        assertEquals(0, transfer.SentPack((short) 1, new byte[]{(byte) 0x99, 0x30}, 2, (byte) 0x03, 1000));
        // Frame number 1 goes out as 00 01 and length 2 as 00 02. The LRC is 00^02^99^30 = 0xAB,
        // and the ETX is the 0x03 passed in.
        byte[] expected = {0x02, 0x01, 0x00, 0x01, 0x00, 0x02, (byte) 0x99, 0x30, (byte) 0xAB, 0x03};
        byte[] frame = new byte[sent.size()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = sent.get(i);
        }
        assertArrayEquals(expected, frame);
    }

    @Test
    public void recvPackTakesAGoodFrameAndRejectsABadLrc() {
        transfer.sending = true;
        // The LRC 0x94 equals 00^02^90^06, so this frame is accepted and its ETX 0x17 is kept in
        // etx.
        transfer.onReceive(new byte[]{0x02, 0x01, 0x00, 0x01, 0x00, 0x02, (byte) 0x90, 0x06, (byte) 0x94, 0x17});
        byte[] data = new byte[16];
        int[] length = new int[1];
        assertEquals(0, transfer.RecvPack(data, length, 100));
        assertEquals(2, length[0]);
        assertEquals((byte) 0x90, data[0]);
        assertEquals(0x17, transfer.etx);

        // The same frame with LRC 0x95 no longer matches 0x94, so RecvPack returns 1.
        transfer.onReceive(new byte[]{0x02, 0x01, 0x00, 0x01, 0x00, 0x02, (byte) 0x90, 0x06, (byte) 0x95, 0x03});
        assertEquals(1, transfer.RecvPack(data, length, 100));
    }

    @Test
    public void sentRecvMsgFailsWhenTheReaderAcknowledgesButNeverAnswers() throws InterruptedException {
        transfer.mManager = new BluetoothLink() {
            @Override
            public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callBack) {
                callBack.onSendOK();
                // the reader takes the frame (ACK) and then falls silent
                callBack.onReceive(new byte[]{0x02, 0x01, 0x00, 0x01, 0x00, 0x02, (byte) 0x90, 0x06, (byte) 0x94, 0x03});
                return 0;
            }
        };
        // Starts at -1 so a thread that never finishes leaves a value the assertion rejects.
        final byte[] result = {-1};
        Thread exchange = new Thread(() -> result[0] = transfer.SentRecvMSG(new byte[]{(byte) 0x99, 0x30}, 2, 100, new ArrayList<Byte>()));
        exchange.setDaemon(true);
        exchange.start();
        // A daemon thread joined for at most 10 seconds keeps a hung SentRecvMSG from blocking the
        // run.
        exchange.join(10000);
        assertEquals(1, result[0]);
    }
}
