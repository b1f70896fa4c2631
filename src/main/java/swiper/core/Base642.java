package swiper.core;

/**
 * Base64 encoding
 * <p/>
 * This class provides a routine for converting byte arrays into Base64
 * characters.
 * <p/>
 * The '+' and '/' characters are used to represent values 62 and 63,
 * respectively, and '=' is used for padding.
 */
public class Base642 {

    /**
     * Encode table for standard Base64 encoding.
     */
    public static char[] encodeTable;

    /**
     * Decoding table: maps a character to its 6-bit value, or -1.
     */
    public static byte[] decodeTable;

    /**
     * Initialize encode and decode tables
     */
    static {
        System.getProperty("line.separator");
        int i = 0;
        // The fill order fixes each value: 'A'-'Z' are 0-25, 'a'-'z' 26-51, '0'-'9' 52-61, then
        // '+' is 62 and '/' is 63.
        encodeTable = new char[64];
        for (char c = 'A'; c <= 'Z'; c++) {
            encodeTable[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            encodeTable[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            encodeTable[i++] = c;
        }
        encodeTable[i++] = '+';
        encodeTable[i] = '/';

        // 128 entries cover every table character because all are ASCII; every other index below
        // 128 stays -1.
        decodeTable = new byte[128];
        for (int j = 0; j < decodeTable.length; j++) {
            decodeTable[j] = -1;
        }

        for (byte b = 0; b < 64; b++) {
            decodeTable[encodeTable[b]] = b;
        }
    }

    /**
     * Encode byte array as Base64 characters
     */
    public static char[] encode(byte[] bytes) {
        int offset = 0;
        // Empty input gives an empty array; five bytes give ((5 + 2) / 3) * 4 = 8 characters.
        int nBytes = bytes.length;

        /*scale by 4/3 (round up to 4)*/
        char[] encoded = new char[((nBytes + 2) / 3) << 2];

        int i = offset;
        int j = 0;
        // number of output characters before the '=' padding
        int dataLength = ((nBytes << 2) + 2) / 3;

        while (i < 0 + nBytes) {

            int b0 = 0xff & (int) bytes[i++];
            int b1;
            int b2;
            // Missing trailing bytes count as zero, so the last group still yields four table
            // indices.
            if (i < 0 + nBytes) {
                b1 = 0xff & (int) bytes[i++];
                b2 = i < 0 + nBytes ? 0xff & (int) bytes[i++] : 0;
            } else {
                b1 = b2 = 0;
            }

            int c0 = b0 >>> 2;
            int c1 = (b0 & 0x3) << 4 | b1 >>> 4;
            int c2 = (b1 & 0xf) << 2 | b2 >>> 6;
            int c3 = b2 & 0x3f;

            encoded[j++] = encodeTable[c0];
            encoded[j++] = encodeTable[c1];
            // Positions at or past dataLength become '='. Two bytes give dataLength (8 + 2) / 3 =
            // 3, so one '='. One byte gives 2, so two '='.
            encoded[j] = j < dataLength ? encodeTable[c2] : '=';
            j++;
            encoded[j] = j < dataLength ? encodeTable[c3] : '=';
            j++;

        }
        return encoded;
    }
}
