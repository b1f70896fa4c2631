package app.audio;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import swiper.core.SwiperController;

/**
 * Runs one swiper command: plays the command to the swiper as an FSK frame, records the answer
 * and decodes it, then reports the outcome to the handler as message what=2 with the TaskMessage
 * ordinal in arg1.
 *
 * On the wire a frame is: silence, the preamble byte 0xAA, a length byte N, N payload bytes, a
 * checksum byte (XOR of the length and payload bytes), silence. Bits go most significant first at
 * BIT_RATE bits per second, a 1 as a low half then a high half, a 0 the other way round (see
 * FskEncoder). The phone's payload is the command's code (its FskEncoder.Command ordinal)
 * followed by the argument in ASCII; the swiper answers with the code, a status byte (0 for OK)
 * and its answer in ASCII. A swipe answer reads "formatID;ksn;partialTrack;encTrack".
 */
public final class ProcessingTask implements Runnable {

    public enum TaskMessage {
        ERROR,
        ERROR_INVALID_COMMAND,
        NO_DEVICE,
        INTERRUPTED,
        SWIPER_HERE,
        SWIPER_NOT_HERE,
        GET_FIRMWARE_VERSION_COMPLETED,
        GET_BATTERY_VOLTAGE_COMPLETED,
        SET_FORMAT_ID_COMPLETED,
        SET_AMOUNT_COMPLETED,
        GET_KSN_COMPLETED,
        GET_KSN_COMPLETED_DATA,
        GET_KSN_FAILED,
        WAITING_FOR_CARD_SWIPE,
        SWIPE_DETECTED,
        DECODE_DATA_COMPLETED_DATA,
        DECODE_DATA_ERROR,
        DECODE_TRACK_ERROR,
        DEAL_WITH_RESPONSE_COMPLETE,
        DEAL_WITH_RESPONSE_TIMEOUT
    }

    public static final int MESSAGE_TASK = 2;
    public static final int SAMPLE_RATE = 44100;
    public static final int BIT_RATE = 4410;
    public static final byte PREAMBLE = (byte) 0xAA;
    // seconds the swiper has to answer a command other than a swipe
    public static final double ANSWER_WINDOW = 1.0;
    // silence before and after a frame, in samples
    public static final int QUIET_SAMPLES = 100;

    public final Context context;
    public final Handler handler;
    public final FskEncoder.Command command;
    public final boolean enabled;
    public final double gain;
    public final double timeout;
    public final String data;
    public final AudioRecorder recorder;

    public volatile boolean running;
    public volatile TaskMessage status;
    public String firmwareVersion;
    public String batteryVoltage;
    public String formatId;

    public ProcessingTask(Context context, Handler handler, FskEncoder.Command command, boolean enabled, double gain,
                          double timeout, String data, AudioRecorder recorder) {
        this.context = context;
        this.handler = handler;
        this.command = command;
        this.enabled = enabled;
        this.gain = gain;
        this.timeout = timeout;
        this.data = data == null ? "" : data;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        execute();
    }

    /**
     * Runs the command on the calling thread. Clearing running (or setting status to INTERRUPTED)
     * from another thread stops it with INTERRUPTED.
     */
    public void execute() {
        running = true;
        status = null;
        if (!enabled) {
            post(TaskMessage.ERROR, "Swiper is disabled");
            return;
        }
        if (command == null) {
            post(TaskMessage.ERROR_INVALID_COMMAND, "No command");
            return;
        }
        byte[] argument = data.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[argument.length + 1];
        payload[0] = (byte) command.ordinal();
        System.arraycopy(argument, 0, payload, 1, argument.length);
        recorder.play(encodeFrame(payload));

        boolean swipe = command == FskEncoder.Command.ENABLE_SWIPE;
        if (swipe) {
            post(TaskMessage.WAITING_FOR_CARD_SWIPE, null);
        } else if (command == FskEncoder.Command.CHARGE_UP) {
            post(TaskMessage.DEAL_WITH_RESPONSE_COMPLETE, null);
            return;
        }
        byte[] answer = receiveFrame(swipe ? timeout : ANSWER_WINDOW, swipe);
        if (!running || status == TaskMessage.INTERRUPTED) {
            post(TaskMessage.INTERRUPTED, null);
        } else if (answer == null) {
            post(swipe ? TaskMessage.DEAL_WITH_RESPONSE_TIMEOUT
                    : command == FskEncoder.Command.IS_SWIPER_HERE ? TaskMessage.SWIPER_NOT_HERE : TaskMessage.NO_DEVICE, null);
        } else if (answer.length < 2 || answer[0] != payload[0]) {
            if (swipe) {
                postDecodeError(SwiperController.DecodeResult.DECODE_CRC_ERROR);
            } else {
                post(TaskMessage.ERROR, "Unreadable answer from the swiper");
            }
        } else {
            handleAnswer(answer[1] == 0, new String(answer, 2, answer.length - 2, StandardCharsets.US_ASCII));
        }
        running = false;
    }

    private void handleAnswer(boolean ok, String text) {
        switch (command) {
            case IS_SWIPER_HERE:
                post(ok ? TaskMessage.SWIPER_HERE : TaskMessage.SWIPER_NOT_HERE, null);
                break;
            case GET_FIRMWARE_VERSION:
                if (!ok) {
                    post(TaskMessage.ERROR, text);
                    break;
                }
                firmwareVersion = text;
                post(TaskMessage.GET_FIRMWARE_VERSION_COMPLETED, text);
                break;
            case GET_BATTERY_VOLTAGE:
                if (!ok) {
                    post(TaskMessage.ERROR, text);
                    break;
                }
                batteryVoltage = text;
                post(TaskMessage.GET_BATTERY_VOLTAGE_COMPLETED, text);
                break;
            case SET_FORMAT_ID:
                if (!ok) {
                    post(TaskMessage.ERROR, text);
                    break;
                }
                formatId = text;
                post(TaskMessage.SET_FORMAT_ID_COMPLETED, text);
                break;
            case GET_KSN:
                if (ok && !text.isEmpty()) {
                    post(TaskMessage.GET_KSN_COMPLETED_DATA, text);
                } else {
                    post(TaskMessage.GET_KSN_FAILED, null);
                }
                break;
            case ENABLE_SWIPE:
                String[] fields = text.split(";", -1);
                if (!ok || fields.length != 4) {
                    postDecodeError(SwiperController.DecodeResult.DECODE_SWIPE_FAIL);
                } else {
                    HashMap<String, String> card = new HashMap<>();
                    card.put("formatID", fields[0]);
                    card.put("ksn", fields[1]);
                    card.put("partialTrack", fields[2]);
                    card.put("encTrack", fields[3]);
                    post(TaskMessage.DECODE_DATA_COMPLETED_DATA, card);
                }
                break;
            default:
                post(TaskMessage.ERROR_INVALID_COMMAND, command.name());
                break;
        }
    }

    /**
     * Records until a whole frame is heard or windowSeconds pass (no limit when negative). Null
     * when no frame came, an empty array for a frame that failed its checks, else the payload.
     */
    private byte[] receiveFrame(double windowSeconds, boolean swipe) {
        FrameReceiver receiver = new FrameReceiver(gain);
        long maxSamples = windowSeconds < 0 ? Long.MAX_VALUE : (long) (windowSeconds * SAMPLE_RATE);
        byte[] buffer = new byte[4096];
        long samples = 0;
        boolean detected = false;
        while (running && status != TaskMessage.INTERRUPTED && samples < maxSamples) {
            int length = recorder.read(buffer);
            for (int i = 0; i + 1 < length; i += 2) {
                if (receiver.feed((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)))) {
                    return receiver.payload;
                }
                if (swipe && !detected && receiver.signalStarted) {
                    detected = true;
                    post(TaskMessage.SWIPE_DETECTED, null);
                }
            }
            samples += Math.max(length, 2) / 2;
        }
        return null;
    }

    private void postDecodeError(SwiperController.DecodeResult result) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("decoderResult", result);
        post(TaskMessage.DECODE_DATA_ERROR, error);
    }

    private void post(TaskMessage message, Object obj) {
        status = message;
        if (handler != null) {
            handler.obtainMessage(MESSAGE_TASK, message.ordinal(), 0, obj).sendToTarget();
        }
    }

    /**
     * The 16-bit little-endian samples of one frame carrying the payload, with QUIET_SAMPLES of
     * silence before and after.
     */
    public static byte[] encodeFrame(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = PREAMBLE;
        frame[1] = (byte) payload.length;
        byte checksum = frame[1];
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = payload[i];
            checksum ^= payload[i];
        }
        frame[frame.length - 1] = checksum;

        int samplesPerBit = SAMPLE_RATE / BIT_RATE;
        byte[] pcm = new byte[(QUIET_SAMPLES * 2 + frame.length * 8 * samplesPerBit) * 2];
        int waveIndex = QUIET_SAMPLES;
        for (byte b : frame) {
            waveIndex = FskEncoder.encodeByte(pcm, waveIndex, (char) (b & 0xFF), BIT_RATE);
        }
        return pcm;
    }

    /**
     * Turns recorded samples back into a frame. Each run of samples of one sign is measured
     * against the SignalDecoder's bit-length thresholds: a half-bit run or a whole-bit run (a
     * biphase signal has nothing else); a longer silence ends the frame. Eight preamble bits
     * must read 0xAA before the data bits go to the SignalDecoder.
     */
    public static final class FrameReceiver {
        // samples nearer zero than this (after gain) count as silence
        public static final int SILENCE_LEVEL = 256;

        public final SignalDecoder decoder = new SignalDecoder(DecoderConfig.FrameMode.SILENCE, BIT_RATE, SAMPLE_RATE, null);
        public final double gain;
        public boolean signalStarted;
        public byte[] payload;

        private int level;
        private int runLength;
        private boolean atBitStart;
        private boolean lastBit;
        private boolean broken;
        private int preambleBits;
        private int preamble;

        public FrameReceiver(double gain) {
            this.gain = gain;
        }

        /**
         * True once a frame has ended; payload then holds it (empty when it failed its checks).
         */
        public boolean feed(short sample) {
            double value = sample * gain;
            int sampleLevel = value >= SILENCE_LEVEL ? 1 : value <= -SILENCE_LEVEL ? -1 : 0;
            if (sampleLevel == level) {
                runLength++;
                return level == 0 && signalStarted && runLength >= decoder.getSixBitLength() && endFrame();
            }
            if (level != 0) {
                run(level, runLength);
            } else if (!signalStarted) {
                signalStarted = true;
                atBitStart = true;
                decoder.switchState(SignalDecoder.DecoderState.PREAMBLE);
            }
            level = sampleLevel;
            runLength = 1;
            return false;
        }

        private void run(int runLevel, int length) {
            if (length < decoder.getMinBitLength()) {
                return;
            }
            boolean half = length < decoder.threeQuartersBitLength;
            if (!half && length >= decoder.getOneAndQuarterBitLength()) {
                broken = true;
            } else if (atBitStart) {
                if (half) {
                    bit(runLevel < 0);
                    atBitStart = false;
                } else {
                    broken = true;
                }
            } else if (half) {
                atBitStart = true;
            } else {
                bit(!lastBit);
            }
        }

        private void bit(boolean one) {
            lastBit = one;
            if (decoder.getState() == SignalDecoder.DecoderState.PREAMBLE) {
                preamble = ((preamble << 1) | (one ? 1 : 0)) & 0xFF;
                if (++preambleBits == 8) {
                    if ((byte) preamble == PREAMBLE) {
                        decoder.switchState(SignalDecoder.DecoderState.DATA);
                    } else {
                        broken = true;
                    }
                }
            } else if (decoder.getState() == SignalDecoder.DecoderState.DATA) {
                decoder.processBit((byte) (one ? 1 : 0));
            }
        }

        private boolean endFrame() {
            boolean hadData = decoder.getState() == SignalDecoder.DecoderState.DATA;
            decoder.switchState(SignalDecoder.DecoderState.IDLE);
            payload = new byte[0];
            if (broken || !hadData || !decoder.isBufferSwapped() || decoder.savedLength < 2) {
                return true;
            }
            byte[] frame = Arrays.copyOf(decoder.previousBuffer, decoder.savedLength);
            int length = frame[0] & 0xFF;
            if (frame.length != length + 2) {
                return true;
            }
            byte checksum = 0;
            for (int i = 0; i <= length; i++) {
                checksum ^= frame[i];
            }
            if (checksum == frame[length + 1]) {
                payload = Arrays.copyOfRange(frame, 1, length + 1);
            }
            return true;
        }
    }
}
