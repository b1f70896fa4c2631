// Stand-in for the card reader device itself, at the far end of every comm link (Bluetooth, audio jack, USB).
package com.landicorp.emv.comm.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the card reader device at the far end of every comm link (Bluetooth, audio jack,
 * USB). It takes each command frame it is sent and answers it on its own thread, the way a
 * reader answers over the air:
 * - a command APDU (first byte 0xFF) gets its answer data followed by the status word 9000, or
 *   6D00 for an instruction this reader does not know, 6A80 for data it refuses. It answers its
 *   version record (FF 00 01, P2 01 for the extended record), capabilities (FF 00 02), battery
 *   level and charging (FF 88 00), firmware version as JSON and the CRC-32 of its firmware
 *   (FF 88 09), key serial number (FF 85) and key mapping (FF 87); it keeps the AIDs and
 *   certification authority keys it is given (FF 81; a key whose SHA-1 checksum is wrong is
 *   refused), a log of the commands it gets while logging is on (FF 88 08, read back in parts),
 *   its beep, idle shutdown, E2E key and VAS merchant settings (FF 88 07, FF 88 04, FF 84 0B, FF 92
 *   04), resets (FF 00 00), goes into firmware update mode (FF 89 02; a firmware download is
 *   refused outside it) and acknowledges display and text commands;
 * - the light-sequence pairing commands (FF 8C: start, restart, cancel, confirm) get raw answers:
 *   four steps of lights for a start or restart, one byte each (red, yellow, orange, blue in its
 *   low four bits);
 * - a key-injection transfer frame (STX 02, version 01, frame number, length, data, LRC, ETX) is
 *   acknowledged with an ACK frame (90 06), or a NAK (90 15) when its LRC is wrong; the message
 *   (its frames up to the one ending ETX 03) is answered with its command's second byte, a status
 *   (00 done, 01 refused) and data (see injectionAnswer). ACK and NAK frames from the host get no
 *   answer.
 * - the EMV transaction (FF 81 07 data objects to answer with, 10 start, 12 final application
 *   selection, 13 transaction data, 15 complete, 16 stop) with the card presented to it (present):
 *   a chip card with two applications stays inserted until it is removed (removeCard) and is
 *   answered with its applications, then with the data objects asked for; a tapped or swiped card
 *   is read once. A start waits for a card. A command to a chip card that was removed is answered
 *   with the card removed event (progress C018) and status 6F00. FF 01 02 answers once no card
 *   is inserted.
 * - a PIN pad's keyed card (FF 84 01, collect keyed card data): it waits for the card typed on its
 *   keypad (present "keyed"), then answers with its number (DF AE 5A) and expiry MMYY (DF AE 24),
 *   each a three-byte tag, a length byte and ASCII text.
 * The reader's identity is set through the static fields.
 */
public final class StandInReader {

    public static volatile String hardwareType = "MOBY3000";
    public static volatile String serialNumber = "MOB30000001";
    public static volatile String bluetoothAddress = "00:11:22:33:44:55";
    public static volatile int batteryLevel = 80;
    /**
     * The user firmware's version; null: its model's release's (RELEASES). A firmware file whose first line names
     * another takes its place once installed.
     */
    public static volatile String userVersion;
    public static volatile boolean charging;
    public static volatile String ksn = "FFFF9876543210E00001";
    /** The settings and data the reader keeps, as the last command that set them gave them (in hex). */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    public static final List<String> aids = new CopyOnWriteArrayList<>();
    public static final List<String> publicKeys = new CopyOnWriteArrayList<>();
    /**
     * The firmware parts a production reader of each model reports, a release FirmwareMatcher names (USER, CTRL, INIT,
     * USCFG, DBCFG: version and flag each; 0000 00 for a part the release lacks). Other models report the default.
     */
    private static final String[][] RELEASES = {
            {"MOBY3000", "0008", "73", "0003", "07", "0000", "00", "0001", "04", "0002", "01"}, // IMS_PROD-3000-V16.00.00
            {"MOBY5500", "0110", "38", "0103", "03", "0000", "00", "0002", "01", "0000", "00"}, // PROD-5500-V08.01
            {"MOBY8500", "0009", "20", "0204", "01", "0000", "00", "0001", "08", "0002", "03"}, // PROD-8500-V14.00.00
            {"RP750x", "0009", "22", "040C", "06", "0000", "00", "0001", "14", "0002", "03"}, // PROD-757-V23.00.00
            {"RP450c", "0008", "73", "030B", "0B", "0000", "00", "0001", "10", "0002", "03"}, // IMS_PROD-457C-V21.00.00
            {"RP45BT", "0008", "68", "030B", "0B", "0000", "00", "0001", "07", "0002", "01"}, // PROD-45BT-V17.00.00
            {"", "1208", "03", "0305", "02", "0410", "04", "0411", "05", "0412", "06"}}; // the default: no release has it
    private static byte[] firmware = new byte[0];
    private static volatile boolean updateMode;
    private static volatile boolean logging;
    private static final StringBuilder log = new StringBuilder();

    private static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_SUPPORTED = {0x6D, 0x00};
    private static final byte[] SW_WRONG_DATA = {0x6A, (byte) 0x80};
    private static final int LOG_PART = 64;

    /** The card presented: "chip" (inserted), "tap", "swipe" or "keyed" (typed on the PIN pad); null when there is none. */
    public static volatile String card;
    public static volatile String cardNumber = "4111111111111111";
    /** MMYY */
    public static volatile String cardExpiry = "1230";
    /** The chip card's applications: AID and label. */
    private static final String[][] CHIP_APPLICATIONS = {{"A0000000031010", "VISA CREDIT"}, {"A0000000032010", "VISA ELECTRON"}};
    public static final List<String> contactlessAids = new CopyOnWriteArrayList<>();
    /** The data objects (tag and length) to answer with, by the step (FF 81 07 P2). */
    private static final Map<Integer, List<String[]>> dataObjects = new ConcurrentHashMap<>();
    /** Data objects of a fixed length; the others go with a two-byte length. */
    private static final List<String> FIXED = Arrays.asList("5F24", "5F30", "5F34", "89", "8A", "9F1E", "9F33", "5F20");
    private static CommunicationCallBack waiting;
    private static CommunicationCallBack keying;
    private static CommunicationCallBack removal;
    private static String application;
    private static String authorizationResponse = "3030";

    private static final ExecutorService DEVICE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in reader");
        thread.setDaemon(true);
        return thread;
    });

    private static final Random RANDOM = new Random();

    private StandInReader() {
    }

    /**
     * Takes the frame and, on the reader's thread, reports it sent and hands over the answers.
     */
    public static void exchange(final byte[] frame, final CommunicationCallBack callBack) {
        DEVICE.execute(() -> {
            callBack.onSendOK();
            if (emv(frame, callBack)) {
                return;
            }
            for (byte[] reply : answer(frame)) {
                callBack.onReceive(reply);
            }
        });
    }

    /**
     * Runs a task on the reader's thread (for links that deliver answers themselves).
     */
    public static void run(Runnable task) {
        DEVICE.execute(task);
    }

    /**
     * The reader's answers to one frame, in order; empty when it does not answer.
     */
    public static List<byte[]> answer(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        if (frame.length >= 8 && frame[0] == 0x02 && frame[1] == 0x01) {
            answerTransferFrame(frame, replies);
        } else if (frame.length >= 4 && frame[0] == (byte) 0xFF && frame[1] == (byte) 0x8C) {
            replies.add(frame[2] < 2 ? lightSequence() : SW_SUCCESS);
        } else if (frame.length >= 4 && frame[0] == (byte) 0xFF) {
            synchronized (log) {
                if (logging) {
                    log.append(hex(frame, 0, frame.length)).append('\n');
                }
            }
            replies.add(answerCommand(frame));
        }
        return replies;
    }

    /**
     * Presents a card of the kind ("chip", "tap", "swipe") with its number and expiry (MMYY); a
     * start waiting for a card reads it.
     */
    public static void present(String kind, String number, String expiry) {
        DEVICE.execute(() -> {
            card = kind;
            cardNumber = number;
            cardExpiry = expiry;
            if ("keyed".equals(kind) && keying != null) {
                CommunicationCallBack keyed = keying;
                keying = null;
                keyedCard(keyed);
            } else if (waiting != null && !"keyed".equals(kind)) {
                CommunicationCallBack start = waiting;
                waiting = null;
                readCard(start);
            }
        });
    }

    /** Pulls the inserted card; a wait for its removal ends. */
    public static void removeCard() {
        DEVICE.execute(() -> {
            card = null;
            if (removal != null) {
                removal.onReceive(SW_SUCCESS);
                removal = null;
            }
        });
    }

    /** The EMV transaction's commands and the card removal wait; false for any other frame. */
    private static boolean emv(byte[] apdu, CommunicationCallBack callBack) {
        if (apdu.length >= 3 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0x84 && apdu[2] == 0x01) {
            if ("keyed".equals(card)) {
                keyedCard(callBack);
            } else {
                keying = callBack;
            }
            return true;
        }
        if (apdu.length < 7 || apdu[0] != (byte) 0xFF) {
            return false;
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 6, apdu.length - 1);
        if (ins == 0x01 && p1 == 0x02) {
            if ("chip".equals(card)) {
                removal = callBack;
            } else {
                callBack.onReceive(SW_SUCCESS);
            }
        } else if (ins == 0x81 && p1 == 0x00 && (apdu[3] & 0xFF) == 0x02) {
            // as the contact AID list: count, then AID length, AID, label length, label, match flag
            for (int i = 0, at = 1; i < (data[0] & 0xFF); i++) {
                contactlessAids.add(hex(data, at + 1, data[at] & 0xFF));
                at += 1 + (data[at] & 0xFF);
                at += 1 + (data[at] & 0xFF) + 1;
            }
            callBack.onReceive(SW_SUCCESS);
        } else if (ins == 0x81 && p1 == 0x07) {
            List<String[]> tags = new ArrayList<>();
            for (int at = 0; at < data.length; ) {
                int length = tagLength(data, at);
                tags.add(new String[]{hex(data, at, length), Integer.toString(data[at + length] & 0xFF)});
                at += length + 1;
            }
            dataObjects.put(apdu[3] & 0xFF, tags);
            callBack.onReceive(SW_SUCCESS);
        } else if (ins == 0x81 && p1 == 0x10) {
            application = null;
            if (card == null) {
                waiting = callBack;
            } else {
                readCard(callBack);
            }
        } else if (ins == 0x81 && p1 == 0x16) {
            waiting = null;
            keying = null;
            callBack.onReceive(SW_SUCCESS);
        } else if (ins == 0x81 && (p1 == 0x12 || p1 == 0x13 || p1 == 0x15)) {
            if (!"chip".equals(card)) {
                callBack.onProgress(new byte[]{(byte) 0xC0, 0x18});
                callBack.onReceive(new byte[]{0x6F, 0x00});
            } else if (p1 == 0x12) {
                application = hex(data, 0, data.length);
                callBack.onReceive(dataObjects(0x00, 0x00));
            } else if (p1 == 0x13) {
                callBack.onReceive(dataObjects(0x01, 0x01));
            } else {
                // the host's answer: TLVs, the authorization response code (8A) among them
                for (int at = 0; at < data.length; ) {
                    int length = tagLength(data, at);
                    String tag = hex(data, at, length);
                    int valueLength = data[at + length] & 0xFF;
                    if (tag.equals("8A")) {
                        authorizationResponse = hex(data, at + length + 1, valueLength);
                    }
                    at += length + 1 + valueLength;
                }
                callBack.onReceive(dataObjects(0x02, 0x00));
            }
        } else {
            return false;
        }
        return true;
    }

    /** The card typed on the PIN pad: its number and expiry; it is taken once. */
    private static void keyedCard(CommunicationCallBack callBack) {
        card = null;
        byte[] pan = cardNumber.getBytes(StandardCharsets.US_ASCII), expiry = cardExpiry.getBytes(StandardCharsets.US_ASCII);
        callBack.onReceive(concat(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x5A, (byte) pan.length}, pan,
                new byte[]{(byte) 0xDF, (byte) 0xAE, 0x24, (byte) expiry.length}, expiry, SW_SUCCESS));
    }

    /** Reads the card presented: a chip card's applications that this reader knows, a tap's or a swipe's data. */
    private static void readCard(CommunicationCallBack callBack) {
        authorizationResponse = "3030";
        if ("chip".equals(card)) {
            callBack.onProgress(new byte[]{(byte) 0xC0, 0x00});
            byte[] list = {0x01, 0x00};
            for (String[] app : CHIP_APPLICATIONS) {
                if (aids.contains(app[0])) {
                    list[1]++;
                    byte[] aid = bytes(app[0]);
                    byte[] label = app[1].getBytes(StandardCharsets.US_ASCII);
                    list = concat(list, new byte[]{(byte) aid.length}, aid, new byte[]{(byte) label.length}, label, new byte[]{0x01});
                }
            }
            callBack.onReceive(list[1] == 0 ? new byte[]{0x6F, 0x00} : concat(list, SW_SUCCESS));
        } else if ("tap".equals(card)) {
            card = null;
            application = contactlessAids.isEmpty() ? CHIP_APPLICATIONS[0][0] : contactlessAids.get(0);
            callBack.onReceive(dataObjects(0x04, 0x04));
        } else {
            card = null;
            String pan = cardNumber, expiry = cardExpiry.substring(2) + cardExpiry.substring(0, 2);
            byte[] track1 = ("%B" + pan + "^CARDHOLDER/TEST^" + expiry + "2010000000000000?").getBytes(StandardCharsets.US_ASCII);
            byte[] track2 = (";" + pan + "=" + expiry + "2010000000000000?").getBytes(StandardCharsets.US_ASCII);
            callBack.onReceive(concat(new byte[]{0x02, 0x01, 0x00, 0x00, 0x00, (byte) track1.length}, track1,
                    new byte[]{0x02, 0x00, 0x00, 0x00, (byte) track2.length}, track2, SW_SUCCESS));
        }
    }

    /**
     * The answer of a transaction step: its kind, then the data objects configured for the step,
     * a fixed one at its length, the others after a two-byte length (all of them, for a tapped
     * card).
     */
    private static byte[] dataObjects(int kind, int step) {
        byte[] answer = {(byte) kind};
        String expiry = cardExpiry.substring(2) + cardExpiry.substring(0, 2);
        String pan = cardNumber.length() % 2 == 0 ? cardNumber : cardNumber + "F";
        for (String[] tag : dataObjects.getOrDefault(step, new ArrayList<>())) {
            String value;
            switch (tag[0]) {
                case "4F": value = application; break;
                case "5A": value = pan; break;
                case "57": value = cardNumber + "D" + expiry + "2010000000000"; break;
                case "5F24": value = expiry + "31"; break;
                case "5F20": value = hex(text("CARDHOLDER/TEST", Integer.parseInt(tag[1]), ' '), 0, Integer.parseInt(tag[1])); break;
                case "8A": value = authorizationResponse; break;
                case "DFAE03": value = hex(ksn.getBytes(StandardCharsets.US_ASCII), 0, ksn.length()); break;
                default: value = ""; break;
            }
            value = value.length() % 2 == 0 ? value : value + "F";
            byte[] bytes = bytes(value);
            answer = kind != 0x04 && FIXED.contains(tag[0]) ? concat(answer, bytes)
                    : concat(answer, new byte[]{(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
        }
        return concat(answer, SW_SUCCESS);
    }

    /** The length of the BER-TLV tag at the offset: a first byte with its low five bits set goes on while the next have their top bit. */
    private static int tagLength(byte[] data, int at) {
        int length = 1;
        if ((data[at] & 0x1F) == 0x1F) {
            while ((data[at + length] & 0x80) != 0) {
                length++;
            }
            length++;
        }
        return length;
    }

    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] answerCommand(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        if (ins == 0x00 && p1 == 0x00) {
            settings.clear();
            updateMode = false;
        } else if (ins == 0x00 && p1 == 0x01) {
            data = p2 == 0x01 ? extendedVersionRecord() : versionRecord();
        } else if (ins == 0x00 && p1 == 0x02) {
            data = concat(new byte["RP750x".equals(hardwareType) ? 15 : 13], text(serialNumber, 16, (char) 0));
        } else if (ins == 0x88 && p1 == 0x00) {
            data = p2 == 0x01 ? new byte[]{(byte) batteryLevel, (byte) (charging ? 1 : 0)} : new byte[]{(byte) batteryLevel};
        } else if (ins == 0x88 && p1 == 0x09 && p2 >= 0x03 && p2 <= 0x05) {
            String name = p2 == 0x03 ? "Overall" : p2 == 0x04 ? "StaticSoftware" : "DynamicConfiguration";
            String user = firmwareParts()[0];
            data = ("{\"" + name + "\":{\"name\":\"" + hex(user.getBytes(StandardCharsets.US_ASCII), 0, user.length()) + "\"}}")
                    .getBytes(StandardCharsets.US_ASCII);
        } else if (ins == 0x88 && p1 == 0x09 && (p2 == 0x06 || p2 == 0x07)) {
            CRC32 crc = new CRC32();
            crc.update(firmware);
            data = new byte[]{(byte) (crc.getValue() >> 24), (byte) (crc.getValue() >> 16), (byte) (crc.getValue() >> 8), (byte) crc.getValue()};
        } else if (ins == 0x85) {
            data = concat(new byte[]{0x00, 0x00, (byte) ksn.length()}, ksn.getBytes(StandardCharsets.US_ASCII));
        } else if (ins == 0x87 && p1 == 0x00) {
            // one flag a key slot asked for: a key is loaded in each
            data = new byte[apdu.length - 7];
            Arrays.fill(data, (byte) (keyLoaded ? 1 : 0));
        } else if (ins == 0x81) {
            return keepEmvData(p1, apdu) ? SW_SUCCESS : SW_WRONG_DATA;
        } else if (ins == 0x88 && p1 == 0x08) {
            data = logCommand(p2);
        } else if ((ins == 0x88 && (p1 == 0x07 || p1 == 0x04)) || (ins == 0x84 && p1 == 0x0B && p2 == 0x01) || (ins == 0x92 && p1 == 0x04)) {
            settings.put(hex(apdu, 1, 3), hex(apdu, 4, apdu.length - 4));
        } else if (ins == 0x89 && p1 == 0x02) {
            updateMode = true;
        } else if (ins != 0x04 && ins != 0x05 && ins != 0x0A) {
            return SW_NOT_SUPPORTED;
        }
        return concat(data, SW_SUCCESS);
    }

    /**
     * FF 81: P1 00 an AID list (count, then AID length, AID, label length, label, match flag),
     * 01 clears the AIDs, 02 adds a key (RID, index, modulus and exponent with their lengths,
     * SHA-1 checksum over all of them), 04 clears the keys. Data comes after a two-byte length.
     */
    private static boolean keepEmvData(int p1, byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, 6, apdu.length - 1);
        try {
            if (p1 == 0x00) {
                int at = 1;
                for (int i = 0; i < (data[0] & 0xFF); i++) {
                    int aidLength = data[at] & 0xFF;
                    aids.add(hex(data, at + 1, aidLength));
                    at += 1 + aidLength;
                    at += 1 + (data[at] & 0xFF) + 1;
                }
                return at == data.length;
            } else if (p1 == 0x01) {
                aids.clear();
                contactlessAids.clear();
            } else if (p1 == 0x02) {
                int modulusLength = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                int exponentLength = data[8 + modulusLength] & 0xFF;
                int signed = 8 + modulusLength + 1 + exponentLength;
                byte[] keyData = concat(Arrays.copyOfRange(data, 0, 6), Arrays.copyOfRange(data, 8, 8 + modulusLength),
                        Arrays.copyOfRange(data, 9 + modulusLength, signed));
                if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(keyData), Arrays.copyOfRange(data, signed, data.length))) {
                    return false;
                }
                publicKeys.add(hex(data, 0, 6));
            } else if (p1 == 0x04) {
                publicKeys.clear();
            } else {
                return false;
            }
            return true;
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * FF 88 08: P2 00 starts logging, 01 stops it, 02 reads the next part (a flag that more
     * remains, then the text), 04 clears the log.
     */
    private static byte[] logCommand(int p2) {
        synchronized (log) {
            if (p2 == 0x00 || p2 == 0x01) {
                logging = p2 == 0x00;
            } else if (p2 == 0x02) {
                int length = Math.min(LOG_PART, log.length());
                byte[] part = log.substring(0, length).getBytes(StandardCharsets.US_ASCII);
                log.delete(0, length);
                return concat(new byte[]{(byte) (log.length() > 0 ? 1 : 0)}, part);
            } else if (p2 == 0x04) {
                log.setLength(0);
            }
        }
        return new byte[0];
    }

    private static byte[] lightSequence() {
        byte[] steps = new byte[4];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = (byte) (1 + RANDOM.nextInt(15));
        }
        return steps;
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }

    /**
     * Hardware type (16), boot, control and user file entries (48 each), EMV kernel, key and PED
     * versions (10 each): 190 bytes.
     */
    private static byte[] versionRecord() {
        String[] parts = firmwareParts();
        return concat(text(hardwareType, 16, ' '),
                fileEntry("BOOT ", 'B', "0102", "01", 48),
                fileEntry("CTRL ", 'C', parts[2], parts[3], 48),
                fileEntry("USER ", 'U', parts[0], parts[1], 48),
                text("EMV4.3", 10, ' '), text("KEY0000001", 10, ' '), text("PED0102", 10, ' '));
    }

    /**
     * The same fields at 64 bytes per file entry, then the font file, four private files (three
     * parameter files and one user file), the serial number (32) and the Bluetooth address (19).
     */
    private static byte[] extendedVersionRecord() {
        String[] parts = firmwareParts();
        return concat(text(hardwareType, 16, ' '),
                fileEntry("BOOT ", 'B', "0102", "01", 64),
                fileEntry("CTRL ", 'C', parts[2], parts[3], 64),
                fileEntry("USER ", 'U', parts[0], parts[1], 64),
                text("EMV4.3", 10, ' '), text("KEY0000001", 10, ' '), text("PED0102", 10, ' '),
                fileEntry("FONT ", 'F', "0001", "00", 64),
                fileEntry("INIT ", 'P', parts[4], parts[5], 64),
                fileEntry("USCFG", 'P', parts[6], parts[7], 64),
                fileEntry("DBCFG", 'P', parts[8], parts[9], 64),
                fileEntry("APPX ", 'U', "0101", "01", 64),
                text(serialNumber, 32, (char) 0),
                text(bluetoothAddress, 19, (char) 0));
    }

    /**
     * The model's release (the default for another model), with the user version installed in place of its own.
     */
    private static String[] firmwareParts() {
        String[] release = RELEASES[RELEASES.length - 1];
        for (String[] model : RELEASES) {
            if (model[0].equals(hardwareType)) {
                release = model;
                break;
            }
        }
        String[] parts = Arrays.copyOfRange(release, 1, release.length);
        if (userVersion != null) {
            parts[0] = userVersion;
        }
        return parts;
    }

    /**
     * A 16-character name, the 5-character file type, the kind letter, the version and its flag.
     */
    private static byte[] fileEntry(String fileType, char kind, String version, String flag, int width) {
        return text(hardwareType + "-" + fileType.trim(), 16, ' ', fileType + kind + version + flag, width);
    }

    private static byte[] text(String value, int width, char pad) {
        return text(value, width, pad, "", width);
    }

    private static byte[] text(String head, int headWidth, char pad, String tail, int width) {
        StringBuilder builder = new StringBuilder(head.length() > headWidth ? head.substring(0, headWidth) : head);
        while (builder.length() < headWidth) {
            builder.append(pad);
        }
        builder.append(tail);
        while (builder.length() < width) {
            builder.append(' ');
        }
        return builder.substring(0, width).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void answerTransferFrame(byte[] frame, List<byte[]> replies) {
        int length = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        if (frame.length < 8 + length) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 6, 6 + length);
        if (length == 2 && data[0] == (byte) 0x90 && (data[1] == 0x06 || data[1] == 0x15)) {
            return;
        }
        byte lrc = (byte) (frame[4] ^ frame[5]);
        for (byte b : data) {
            lrc ^= b;
        }
        if (lrc != frame[6 + length]) {
            replies.add(transferFrame(new byte[]{(byte) 0x90, 0x15}));
            return;
        }
        replies.add(transferFrame(new byte[]{(byte) 0x90, 0x06}));
        byte[] answer = injectionAnswer(data, frame[7 + length] == 0x17);
        if (answer != null) {
            replies.add(transferFrame(answer));
        }
    }

    private static byte[] transferFrame(byte[] data) {
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x02;
        frame[1] = 0x01;
        frame[3] = 0x01;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        byte lrc = (byte) (frame[4] ^ frame[5]);
        for (int i = 0; i < data.length; i++) {
            frame[6 + i] = data[i];
            lrc ^= data[i];
        }
        frame[6 + data.length] = lrc;
        frame[7 + data.length] = 0x03;
        return frame;
    }

    /**
     * Takes a firmware file in 4 KB blocks, reporting each block. Outside firmware update mode the
     * download is refused (error -3, no handshake), a missing file is error -4, a cancel between
     * blocks error -14.
     */
    public static void receiveFirmware(String filePath, DownloadCallback callback, AtomicBoolean cancelled) {
        File file = filePath == null ? null : new File(filePath);
        if (!updateMode) {
            callback.onDownloadError(-3);
            return;
        }
        if (file == null || !file.isFile()) {
            callback.onDownloadError(-4);
            return;
        }
        int total = (int) file.length();
        byte[] block = new byte[4096];
        int sent = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(block)) > 0) {
                if (cancelled.get()) {
                    callback.onDownloadError(-14);
                    return;
                }
                sent += read;
                callback.onDownloadProgress(sent, total);
            }
        } catch (IOException e) {
            callback.onDownloadError(-5);
            return;
        }
        try (java.io.BufferedReader header = new java.io.BufferedReader(new java.io.InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII))) {
            String[] words = header.readLine().split(" ");
            if (words.length == 3 && words[1].equals("USER") && words[2].length() == 4) {
                userVersion = words[2];
            }
        } catch (IOException | RuntimeException e) {
            // a file without the header leaves the version as it is
        }
        try {
            firmware = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            callback.onDownloadError(-5);
            return;
        }
        updateMode = false;
        callback.onDownloadComplete();
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    /** Whether the reader holds its transaction key; the key mapping shows it in every slot. */
    public static volatile boolean keyLoaded = true;
    private static final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private static final SecureRandom SECURE = new SecureRandom();
    private static KeyPair deviceKeys;
    private static final PublicKey[] serverKeys = new PublicKey[2];
    private static byte[] deviceRandom = new byte[0];
    private static byte[] toVerify = new byte[0];
    private static byte[] transportKey;
    private static byte[] pendingKey;
    private static boolean verified;

    /**
     * Remote key injection, one message of the host: null while the message's frames go on (ETX
     * 17), else its command's second byte, the status and the data.
     */
    private static synchronized byte[] injectionAnswer(byte[] data, boolean more) {
        message.write(data, 0, data.length);
        if (more) {
            return null;
        }
        byte[] command = message.toByteArray();
        message.reset();
        byte[] answer;
        try {
            answer = injectionCommand(command);
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = null;
        }
        return answer == null ? new byte[]{command[1], 0x01} : concat(new byte[]{command[1], 0x00}, answer);
    }

    /**
     * 99 30: the key server's address ("host;port", the rki.host and rki.port properties); then
     * 42 XX: 0C the algorithms (tag, length, value: 02 random generation, 03 certificates
     * returned), 03 the device's certificate (its RSA public key), 04 the server's sign (00) or
     * encrypt (01) certificate, 0B the server's random, 02 the number of keys wanted, 06 a device
     * random of the given length, 07 the device's signature over that random, 01 the data the
     * server signed, 00 the server's signature over it (checked with its sign certificate), 08 the
     * transport key encrypted to the device's key, 09 the key under the transport key, 0D the
     * key's check value, 0A the host's result (not 0: the keys received are dropped), 0F the
     * injection done: the key is loaded. Null refuses the message.
     */
    private static byte[] injectionCommand(byte[] command) throws GeneralSecurityException {
        byte[] body = Arrays.copyOfRange(command, 2, command.length);
        if (command[0] == (byte) 0x99 && command[1] == 0x30) {
            String host = System.getProperty("rki.host");
            return host == null ? null : (host + ";" + System.getProperty("rki.port")).getBytes(StandardCharsets.US_ASCII);
        }
        if (command[0] != 0x42) {
            return null;
        }
        switch (command[1]) {
            case 0x0C:
                return new byte[]{1, 1, '2', 2, 1, '1', 3, 1, '1'};
            case 0x03:
                return deviceKeys().getPublic().getEncoded();
            case 0x04:
                serverKeys[body[0]] = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(body, 2, body.length)));
                return new byte[0];
            case 0x0B:
                // the server's random is part of the data it signs
                return new byte[0];
            case 0x01:
                toVerify = Arrays.copyOfRange(body, 2, body.length);
                verified = false;
                return new byte[0];
            case 0x02:
                return new byte[]{0, 1};
            case 0x06:
                deviceRandom = new byte[body[0]];
                SECURE.nextBytes(deviceRandom);
                return deviceRandom;
            case 0x07:
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(deviceKeys().getPrivate());
                signer.update(deviceRandom);
                return signer.sign();
            case 0x00:
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(serverKeys[0]);
                verifier.update(toVerify);
                verified = verifier.verify(body);
                return verified ? new byte[0] : null;
            case 0x08:
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, deviceKeys().getPrivate());
                transportKey = verified ? rsa.doFinal(body) : null;
                return transportKey == null ? null : new byte[0];
            case 0x09:
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(transportKey, "AES"));
                pendingKey = verified ? aes.doFinal(body) : null;
                return pendingKey == null ? null : new byte[0];
            case 0x0D:
                return checkValue(pendingKey);
            case 0x0A:
                if (body[0] != 0) {
                    transportKey = null;
                    pendingKey = null;
                }
                return new byte[0];
            case 0x0F:
                if (!verified || pendingKey == null) {
                    return null;
                }
                keyLoaded = true;
                return new byte[0];
            default:
                return null;
        }
    }

    private static synchronized KeyPair deviceKeys() throws GeneralSecurityException {
        if (deviceKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            deviceKeys = generator.generateKeyPair();
        }
        return deviceKeys;
    }

    /** A key's check value: the first three bytes of a zero block encrypted under it. */
    public static byte[] checkValue(byte[] key) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Arrays.copyOf(aes.doFinal(new byte[16]), 3);
    }
}
