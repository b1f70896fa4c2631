// Stand-in for the card reader device itself, at the far end of every comm link (Bluetooth, audio jack, USB).
package com.landicorp.emv.comm.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the card reader device at the far end of every comm link (Bluetooth, audio jack,
 * USB). It takes each command frame it is sent and answers it on its own thread, the way a
 * reader answers over the air:
 * - a command APDU (first byte 0xFF) gets its answer data followed by the status word 9000, or
 *   6D00 for an instruction this reader does not know; it answers reading its version record
 *   (FF 00 01, P2 01 for the extended record), its capabilities (FF 00 02), its battery level
 *   (FF 88 00), and acknowledges display, text, beep and firmware-update-mode commands;
 * - a key-injection transfer frame (STX 02, version 01, frame number, length, data, LRC, ETX) is
 *   acknowledged with an ACK frame (90 06), or a NAK (90 15) when its LRC is wrong, and answered
 *   with status 01: this reader has no key-management host to inject from. ACK and NAK frames
 *   from the host get no answer.
 * The reader's identity is set through the static fields.
 */
public final class StandInReader {

    public static volatile String hardwareType = "MOBY3000";
    public static volatile String serialNumber = "MOB30000001";
    public static volatile String bluetoothAddress = "00:11:22:33:44:55";
    public static volatile int batteryLevel = 80;
    /** The user firmware's version; a firmware file whose first line names another takes its place once installed. */
    public static volatile String userVersion = "1208";

    private static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_SUPPORTED = {0x6D, 0x00};

    private static final ExecutorService DEVICE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in reader");
        thread.setDaemon(true);
        return thread;
    });

    private StandInReader() {
    }

    /**
     * Takes the frame and, on the reader's thread, reports it sent and hands over the answers.
     */
    public static void exchange(final byte[] frame, final CommunicationCallBack callBack) {
        DEVICE.execute(() -> {
            callBack.onSendOK();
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
        } else if (frame.length >= 4 && frame[0] == (byte) 0xFF) {
            replies.add(answerCommand(frame));
        }
        return replies;
    }

    private static byte[] answerCommand(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data;
        if (ins == 0x00 && p1 == 0x01) {
            data = p2 == 0x01 ? extendedVersionRecord() : versionRecord();
        } else if (ins == 0x00 && p1 == 0x02) {
            data = concat(new byte[13], text(serialNumber, 16, (char) 0));
        } else if (ins == 0x88 && p1 == 0x00) {
            data = p2 == 0x01 ? new byte[]{(byte) batteryLevel, 0x00} : new byte[]{(byte) batteryLevel};
        } else if (ins == 0x04 || ins == 0x05 || ins == 0x0A || (ins == 0x89 && p1 == 0x02)) {
            data = new byte[0];
        } else {
            return SW_NOT_SUPPORTED;
        }
        return concat(data, SW_SUCCESS);
    }

    /**
     * Hardware type (16), boot, control and user file entries (48 each), EMV kernel, key and PED
     * versions (10 each): 190 bytes.
     */
    private static byte[] versionRecord() {
        return concat(text(hardwareType, 16, ' '),
                fileEntry("BOOT ", 'B', "0102", "01", 48),
                fileEntry("CTRL ", 'C', "0305", "02", 48),
                fileEntry("USER ", 'U', userVersion, "03", 48),
                text("EMV4.3", 10, ' '), text("KEY0000001", 10, ' '), text("PED0102", 10, ' '));
    }

    /**
     * The same fields at 64 bytes per file entry, then the font file, four private files (three
     * parameter files and one user file), the serial number (32) and the Bluetooth address (19).
     */
    private static byte[] extendedVersionRecord() {
        return concat(text(hardwareType, 16, ' '),
                fileEntry("BOOT ", 'B', "0102", "01", 64),
                fileEntry("CTRL ", 'C', "0305", "02", 64),
                fileEntry("USER ", 'U', userVersion, "03", 64),
                text("EMV4.3", 10, ' '), text("KEY0000001", 10, ' '), text("PED0102", 10, ' '),
                fileEntry("FONT ", 'F', "0001", "00", 64),
                fileEntry("INIT ", 'P', "0410", "04", 64),
                fileEntry("USCFG", 'P', "0411", "05", 64),
                fileEntry("DBCFG", 'P', "0412", "06", 64),
                fileEntry("APPX ", 'U', "0101", "01", 64),
                text(serialNumber, 32, (char) 0),
                text(bluetoothAddress, 19, (char) 0));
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
        replies.add(transferFrame(new byte[]{data[0], 0x01}));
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
     * Takes a firmware file in 4 KB blocks, reporting each block. A missing file is error -4, a
     * cancel between blocks error -14.
     */
    public static void receiveFirmware(String filePath, DownloadCallback callback, AtomicBoolean cancelled) {
        File file = filePath == null ? null : new File(filePath);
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
}
