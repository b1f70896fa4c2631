package com.valnetia.roamreaderunifiedapi.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex text helpers for building and reading reader commands.
 */
public class HexUtils {

    /**
     * Each character's byte as two uppercase hex digits, e.g. "en" gives "656E". Null gives "".
     */
    public static String convertASCII2HexaDecimal(String ascii) {
        if (ascii == null) {
            return "";
        }
        return ByteUtils.byteArray2HexString(ascii.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The inverse of convertASCII2HexaDecimal: "656E" gives "en". A trailing odd digit is
     * ignored.
     */
    public static String convertHexToString(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * The longitudinal redundancy check of a hex string: the XOR of all its bytes, as two
     * uppercase hex digits. For example "39302E3603" gives "12".
     */
    public static String calculateLrc(String hex) {
        int lrc = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            lrc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", lrc);
    }

    /**
     * Big-endian unsigned value of up to four bytes, e.g. {0x01, 0x2C} gives 300.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
