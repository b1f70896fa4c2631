/*
 * Tests the swiper's FSK frame handling through ProcessingTask's own calls. encodeFrame turns a
 * payload into 16-bit little-endian PCM, and a FrameReceiver fed one sample at a time at a given
 * gain should give back that payload, an empty payload when the checksum is damaged, or no frame
 * at all. A third test runs the firmware version command against an AudioRecorder and checks the
 * task's final state.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The swiper's FSK frames: encoded by FskEncoder, decoded through SignalDecoder, and one command run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessingTaskTest {

    @Test
    public void encodedFrameDecodesToItsPayload() {
        // The payload holds a zero byte and 0xFF, so both byte extremes must survive the round
        // trip.
        byte[] payload = {0x03, 0x00, 'K', 's', (byte) 0xFF};
        assertArrayEquals(payload, decode(ProcessingTask.encodeFrame(payload), 0.6));
    }

    @Test
    public void damagedChecksumGivesEmptyFrameAndTooWeakSignalNoFrame() {
        byte[] pcm = ProcessingTask.encodeFrame(new byte[]{0x01, 0x02});
        byte[] damaged = pcm.clone();
        // reverse the last bit of the checksum byte: the frame's final 10 samples before the silence
        int lastBit = (pcm.length / 2 - ProcessingTask.QUIET_SAMPLES - 10) * 2;
        // Walks 10 samples of 2 bytes each; every sample is rebuilt little-endian, the low byte
        // masked unsigned and the high byte shifted so it carries the sign.
        for (int i = lastBit; i < lastBit + 20; i += 2) {
            short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            // Negating the sample flips the waveform's polarity over that bit; the low byte and
            // then the high byte of the negated value are written back.
            damaged[i] = (byte) -sample;
            damaged[i + 1] = (byte) (-sample >> 8);
        }
        // An empty array rather than null: the receiver still reports a frame, but gives no
        // payload for it.
        assertArrayEquals(new byte[0], decode(damaged, 0.6));
        // With gain 0.1 the undamaged frame never makes feed return true, so decode runs out of
        // samples and returns null.
        assertEquals(null, decode(pcm, 0.1));
    }

    @Test
    public void firmwareVersionCommandGetsTheSwipersAnswer() {
        ProcessingTask task = new ProcessingTask(null, null, FskEncoder.Command.GET_FIRMWARE_VERSION, true, 0.6, 120, "",
                new AudioRecorder());
        task.execute();
        assertEquals(ProcessingTask.TaskMessage.GET_FIRMWARE_VERSION_COMPLETED, task.status);
        // The expected version is the one AudioRecorder exposes as a static field.
        assertEquals(AudioRecorder.firmwareVersion, task.firmwareVersion);
        assertFalse(task.running);
    }

    /**
     * Feeds samples until the receiver reports a complete frame and returns its payload; null when
     * the bytes end first.
     */
    private static byte[] decode(byte[] pcm, double gain) {
        ProcessingTask.FrameReceiver receiver = new ProcessingTask.FrameReceiver(gain);
        // The i + 1 bound skips a trailing odd byte that can't form a whole sample.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (receiver.feed((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)))) {
                return receiver.payload;
            }
        }
        return null;
    }
}
