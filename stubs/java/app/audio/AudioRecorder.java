// Stand-in for the audio swiper's recorder (microphone input) and the audio-jack swiper plugged into it.
package app.audio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Stand-in for the audio swiper's recorder (the microphone input) together with the audio-jack
 * magnetic stripe swiper plugged into it. What the app plays to the headset goes to the swiper:
 * it reads the command frame (see ProcessingTask for the frame layout; it samples each bit at a
 * quarter and three quarters of its length) and its answer frame is what the recorder records
 * next. Between answers the recorder records silence in real time.
 * The swiper answers its firmware version, battery voltage, KSN and format id, says it is there,
 * and after ENABLE_SWIPE waits for swipe(track2), which answers "formatID;ksn;partialTrack;
 * encTrack". This swiper holds no encryption key: encTrack carries the track bytes in hex.
 */
public class AudioRecorder {

    public static volatile String firmwareVersion = "G4X-2.14";
    public static volatile String batteryVoltage = "3.70";
    private static final String KSN_PREFIX = "FFFF9876543210E";

    private static final int SAMPLES_PER_BIT = 10;
    private static final short HIGH = 1285;
    private static final short LOW = -1029;

    private static final ArrayDeque<byte[]> recorded = new ArrayDeque<>();
    private static String formatId = "01";
    private static int transactionCounter;
    private static boolean waitingForSwipe;

    private boolean recording;

    public void start() {
        recording = true;
    }

    /**
     * Plays 16-bit little-endian samples to the headset, i.e. to the swiper.
     */
    public void play(byte[] pcm) {
        byte[] payload = demodulate(pcm);
        if (payload == null || payload.length == 0) {
            return;
        }
        FskEncoder.Command command = payload[0] >= 0 && payload[0] < FskEncoder.Command.values().length
                ? FskEncoder.Command.values()[payload[0]] : null;
        String argument = new String(payload, 1, payload.length - 1, StandardCharsets.US_ASCII);
        synchronized (recorded) {
            waitingForSwipe = false;
            if (command == null || command == FskEncoder.Command.CHARGE_UP) {
                return;
            }
            switch (command) {
                case SET_FORMAT_ID:
                    formatId = argument;
                    answer(payload[0], 0, formatId);
                    break;
                case GET_FIRMWARE_VERSION:
                    answer(payload[0], 0, firmwareVersion);
                    break;
                case GET_BATTERY_VOLTAGE:
                    answer(payload[0], 0, batteryVoltage);
                    break;
                case GET_KSN:
                    answer(payload[0], 0, ksn());
                    break;
                case IS_SWIPER_HERE:
                    answer(payload[0], 0, "");
                    break;
                case ENABLE_SWIPE:
                    waitingForSwipe = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A card swiped through the swiper: answered only while it waits for a swipe. False when it
     * was not waiting.
     */
    public static boolean swipe(String track2) {
        synchronized (recorded) {
            if (!waitingForSwipe) {
                return false;
            }
            waitingForSwipe = false;
            transactionCounter++;
            String pan = track2.replaceAll("^;?(\\d*)=.*$", "$1");
            String partial = pan.length() > 10
                    ? pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4)
                    : pan;
            StringBuilder hex = new StringBuilder();
            for (byte b : track2.getBytes(StandardCharsets.US_ASCII)) {
                hex.append(String.format("%02X", b));
            }
            answer((byte) FskEncoder.Command.ENABLE_SWIPE.ordinal(), 0, formatId + ";" + ksn() + ";" + partial + ";" + hex);
            return true;
        }
    }

    /**
     * Fills the buffer with what the microphone hears: the swiper's pending answer, else silence
     * (taking as long as that much audio lasts). Returns the number of bytes filled.
     */
    public int read(byte[] buffer) {
        byte[] next;
        synchronized (recorded) {
            next = recorded.poll();
            if (next != null && next.length > buffer.length) {
                byte[] rest = new byte[next.length - buffer.length];
                System.arraycopy(next, buffer.length, rest, 0, rest.length);
                recorded.addFirst(rest);
            }
        }
        if (next != null) {
            int length = Math.min(next.length, buffer.length);
            System.arraycopy(next, 0, buffer, 0, length);
            return length;
        }
        java.util.Arrays.fill(buffer, (byte) 0);
        try {
            Thread.sleep(Math.max(1, buffer.length * 1000L / (44100 * 2)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return recording ? buffer.length : 0;
    }

    private static String ksn() {
        return KSN_PREFIX + String.format("%05X", transactionCounter);
    }

    private static void answer(byte code, int status, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[bytes.length + 2];
        payload[0] = code;
        payload[1] = (byte) status;
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        recorded.add(modulate(payload));
    }

    private static byte[] modulate(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        silence(out, 40);
        byte checksum = (byte) payload.length;
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = payload[i];
            checksum ^= payload[i];
        }
        frame[frame.length - 1] = checksum;
        for (byte b : frame) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean one = ((b >> bit) & 1) == 1;
                for (int i = 0; i < SAMPLES_PER_BIT; i++) {
                    boolean firstHalf = i < SAMPLES_PER_BIT / 2;
                    short sample = one == firstHalf ? LOW : HIGH;
                    out.write(sample & 0xFF);
                    out.write((sample >> 8) & 0xFF);
                }
            }
        }
        silence(out, 100);
        return out.toByteArray();
    }

    private static void silence(ByteArrayOutputStream out, int samples) {
        for (int i = 0; i < samples * 2; i++) {
            out.write(0);
        }
    }

    /**
     * Null when no frame with preamble 0xAA and a matching checksum is in the samples.
     */
    private static byte[] demodulate(byte[] pcm) {
        int samples = pcm.length / 2;
        int start = 0;
        while (start < samples && Math.abs(sample(pcm, start)) < 256) {
            start++;
        }
        int bits = (samples - start) / SAMPLES_PER_BIT;
        byte[] bytes = new byte[bits / 8];
        for (int bit = 0; bit < bytes.length * 8; bit++) {
            int at = start + bit * SAMPLES_PER_BIT;
            boolean one = sample(pcm, at + SAMPLES_PER_BIT / 4) < 0 && sample(pcm, at + SAMPLES_PER_BIT * 3 / 4) > 0;
            if (one) {
                bytes[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        if (bytes.length < 3 || bytes[0] != (byte) 0xAA) {
            return null;
        }
        int length = bytes[1] & 0xFF;
        if (bytes.length < length + 3) {
            return null;
        }
        byte checksum = bytes[1];
        for (int i = 0; i < length; i++) {
            checksum ^= bytes[2 + i];
        }
        if (checksum != bytes[2 + length]) {
            return null;
        }
        byte[] payload = new byte[length];
        System.arraycopy(bytes, 2, payload, 0, length);
        return payload;
    }

    private static short sample(byte[] pcm, int index) {
        return (short) ((pcm[index * 2] & 0xFF) | (pcm[index * 2 + 1] << 8));
    }
}
