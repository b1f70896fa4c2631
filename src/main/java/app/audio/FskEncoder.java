/*
 * Turns bytes into a two-level audio stream for frequency-shift keying and also builds plain
 * square waves, as 2-byte samples at 44100 samples per second. encodeByte passes each bit to
 * writeBitTone, which fills the caller's buffer up to the next bit boundary and returns that
 * sample index; each result is fed back in as the next start.
 */
package app.audio;

import java.io.ByteArrayOutputStream;

public final class FskEncoder {
    private static final int BITS_IN_BYTE = 8;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Bytes per sample; sample i occupies buffer bytes 2i and 2i+1.
     */
    private static final int SAMPLE_SIZE = 2;
    public static final byte[] SQUARE_LOW_SAMPLE = {-5 ,-5};
    public static final byte[] SQUARE_HIGH_SAMPLE = {5, 5} ;
    public static final byte[] LOW_HIGH_SAMPLE = {-5, 5};
    public static final byte[] HIGH_LOW_SAMPLE = {5, -5};
    /**
     * These four pairs hold only two values: LOW_TO_HIGH and LOW_TO_LOW are negative, the other
     * two positive.
     */
    public static final byte[] LOW_TO_HIGH = {-5, -5};
    public static final byte[] HIGH_TO_LOW = {5, 5};
    public static final byte[] HIGH_TO_HIGH = {5, 5};
    public static final byte[] LOW_TO_LOW = {-5, -5};

    public static int encodeByte(byte[] fskBuffer, int waveIndex, char decimal, double bitRate) {
        int bitShift = 128;
        for (int sampleIndex = 0; sampleIndex < BITS_IN_BYTE; sampleIndex++) {
            // Bits go out most significant first; only the char's low eight bits are read.
            waveIndex = (decimal & bitShift) > 0
                    ? writeBitTone(fskBuffer, waveIndex, true, bitRate)
                    : writeBitTone(fskBuffer, waveIndex, false, bitRate);
            bitShift >>= 1;
        }

        return waveIndex;
    }

    /**
     * Writes one bit's tone from the given index up to the next transition
     * boundary and returns the index where the tone ends.
     */
    public static int writeBitTone(
            byte [] buffer, final int index, final boolean isHighPitch,
            final double bitRate) {
        final byte[] lowToHigh = LOW_TO_HIGH;
        final byte[] highToLow = HIGH_TO_LOW;
        final byte[] highToHigh = HIGH_TO_HIGH;
        final byte[] lowToLow = LOW_TO_LOW;

        // The added one moves the end to the next bit boundary even when index already sits on
        // one: at 1200 bits/s, index 0 ends at sample 36, and index 36 ends at 73.
        final double nextTransition = ((int) Math.ceil(index * bitRate / SAMPLE_RATE) + 1) *
                        SAMPLE_RATE;

        int lengthOfTone = (int) (nextTransition / bitRate);
        // Integer division splits the tone at its midpoint, e.g. 18 for start 0 and end 36.
        final int halfLengthOfTone = Math.round((lengthOfTone - index) / 2 + index);

        int i = index;
        // A one bit plays the negative level then the positive, a zero bit the reverse; the buffer
        // needs at least twice the returned index in bytes.
        for (; i < halfLengthOfTone; ++i) {
            if (isHighPitch) {
                System.arraycopy(lowToLow, 0, buffer, i << 1, 2);
            } else {
                System.arraycopy(highToLow, 0, buffer, i << 1, 2);
            }
        }


        for (; i < lengthOfTone; i++) {
            if (isHighPitch) {
                System.arraycopy(highToHigh, 0, buffer, i << 1, 2);
            } else {
                System.arraycopy(lowToHigh, 0, buffer, i << 1, 2);
            }
        }



        return lengthOfTone;
    }

    /**
     * Generate a square wave at the given frequency and
     * return byte array representation ready to be
     * sent to the audio track.
     *
     * @param freq Frequency.
     * @param d    Duration.
     * @return Byte array of the square wave.
     */
    public static byte[] generateSquareWave(double freq, double d) {
        if (freq == 0 || d == 0) {
            return new byte[0];
        }

        // Negative durations also give an empty array.
        if (d <= 0) {
            return new byte[0];
        }

        ByteArrayOutputStream y = new ByteArrayOutputStream();

        // ByteArrayOutputStream.write(byte[]) declares IOException, so the writes need this try.
        try {
            byte zero_to_one[] = SQUARE_LOW_SAMPLE;
            byte one_to_zero[] = SQUARE_HIGH_SAMPLE;

            byte zero_to_one_bytes[] = new byte[SAMPLE_SIZE];
            byte one_to_zero_bytes[] = new byte[SAMPLE_SIZE];

            int bufferSize = (int)((double)SAMPLE_RATE * d);

            for (int i = 0; i < SAMPLE_SIZE; i++) {
                zero_to_one_bytes[i] = zero_to_one[i];
                one_to_zero_bytes[i] = one_to_zero[i];
            }

            final double samplesPerHalfPeriod = 22.05 / freq;

            for (int n = 0; n < bufferSize; n++) {
                double vlt = ((double)n) / samplesPerHalfPeriod;
                int v = (int)Math.round(vlt);

                // With freq 1, n from 0 to 11 rounds to 0 and writes the negative sample, and n
                // from 12 to 33 rounds to 1 and writes the positive one.
                if ((v % 2) == 0) {
                    y.write(zero_to_one_bytes);
                } else {
                    y.write(one_to_zero_bytes);
                }
            }

            return y.toByteArray();
        } catch (Exception e) {
            // any failure yields an empty wave
        }

        return new byte[0];
    }

    /**
     * Plain named constants with no fields or behavior.
     */
    public enum Mode {
        SWIPE,
        STOP_FSK
    }

    public enum Command {
        SET_FORMAT_ID,
        GET_FIRMWARE_VERSION,
        GET_BATTERY_VOLTAGE,
        GET_KSN, ENABLE_SWIPE,
        CHARGE_UP,
        IS_SWIPER_HERE;

    }
}
