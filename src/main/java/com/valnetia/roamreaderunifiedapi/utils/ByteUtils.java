/*
 * Static conversions between byte arrays, hex text and strings, plus trimming of zero bytes. Hex
 * decoding runs each character pair through hexCharToNibble and combines the two nibbles in
 * calculateByte, while byteArray2HexString goes the other way and emits uppercase two-digit pairs.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class ByteUtils {

    /**
     * Returns the digit value 0 to 15 for a hex character in either case and -1 for anything else,
     * e.g. 'b' gives 11 and 'g' gives -1; callers treat a negative result as invalid input.
     */
    public static byte hexCharToNibble(char hex)
    {
        byte key;

        if (hex >= '0' && hex <= '9')
        {
            key = (byte) (hex - '0');
        }
        else if (hex >= 'a' && hex <= 'f')
        {
            key = (byte) (hex - 'a' + 10);
        }
        else if (hex >= 'A' && hex <= 'F')
        {
            key = (byte) (hex - 'A' + 10);
        }
        else
        {
            key = -1;
        }

        return key;
    }

    /**
     * Description:
     * Byte array(like{0x30,0x30,0x30,0x30}) to ASCII string.
     * @param byteArray
     * @return String
     */
    public static String byteArray2ASCIIString(byte[] byteArray) {
        // A null or empty array yields null, not an empty string; the bytes are decoded with the
        // platform default charset.
        if (byteArray != null && byteArray.length > 0) {
            String str = null;
            str = new String(byteArray, 0, byteArray.length);
            return str;
        }
        return null;
    }

    /**
     * Description:
     * Byte array(like{0x30,0x30,0x30,0x30}) to hex string(like"30303030")
     * @param byteArray
     * @return String
     */
    public static String byteArray2HexString(final byte[] byteArray) {
        StringBuilder stringBuilder = new StringBuilder();
        String tempString = null;

        try{
            // An empty array returns an empty string; a null array throws inside the try, which is
            // logged and also ends with an empty string. For {0x0A, (byte)0xF3} the pieces are "a"
            // padded to "0a" and "f3", giving "0AF3".
            for (final byte currentByte : byteArray) {

                //remove the minus sign then convert to Hex
                tempString = Integer.toHexString(currentByte & 0xFF);

                //pad to left with 0 to fill exactly 2 digits
                if (tempString.length() < 2) {
                    tempString = '0' + tempString;
                }

                //append the hex value
                stringBuilder.append(tempString);
            }
            return stringBuilder.toString().toUpperCase();
        }catch (Exception e){
            LogUtils.write("ByteUtil",e);
        }
        return "";
    }

    public static String byteArray2StringFromIndexWithLength(final byte[] tagvalue, final int staetindex, final int length)
            throws UnsupportedEncodingException {

        // Copies exactly length bytes starting at staetindex and decodes them as UTF-8; a range
        // past the end of tagvalue makes arraycopy throw IndexOutOfBoundsException.
        byte[] temp = new byte[length];
        System.arraycopy(tagvalue, staetindex, temp, 0, length);
        return new String(temp, "UTF-8");
    }

    /**
     * Description:
     * Hex string(like 303030) to byte array list( like {0x30,0x30,0x30})
     * @param hexString
     * @return List<Byte>
     */
    public static List<Byte> hexString2ByteArrayList(String hexString) {
        if (hexString == null) {
            return null;
        }

        // Odd length returns null, as does any non-hex character below, so null signals bad input
        // while an empty string gives an empty list.
        if (hexString.length() % 2 != 0) {
            return null;
        }

        List<Byte> byteArrayList = new ArrayList<Byte>();
        for (int index = 0; index < hexString.length() / 2; index++) {
            int subStringStartLocation = index * 2;

            char highChar = hexString.charAt(subStringStartLocation);
            char lowChar = hexString.charAt(subStringStartLocation + 1);
            byte highByte = hexCharToNibble(highChar);
            byte lowByte = hexCharToNibble(lowChar);

            if(highByte < 0 || lowByte < 0)
            {
                return null;
            }
            calculateByte(byteArrayList, highByte, lowByte);
        }

        return byteArrayList;
    }

    private static void calculateByte(List<Byte> byteArrayList, byte highByte, byte lowByte) {
        // The high nibble is shifted into the upper four bits and the low nibble added: "3A" gives
        // 3<<4 + 10 = 58 = 0x3A, and "FF" gives 255, which the byte cast stores as -1.
        byte tempByte = (byte) ((highByte << 4) + lowByte);
        byteArrayList.add(tempByte);
    }

    public static byte[] trim(byte[] bytes)
    {
        byte[] trimmedArray = null;
        // Strips zero bytes from both ends but keeps interior ones: {0,5,0,7,0} ends with i = 3
        // and start = 1, copying {5,0,7}. A null, empty or all-zero array returns null, the last
        // because i falls to -1.
        if(bytes != null && bytes.length > 0)
        {
            int i = bytes.length - 1;

            while (i >= 0 && bytes[i] == 0)
            {
                --i;
            }

            int start = 0;
            int length = bytes.length - 1;

            while(start <= length && bytes[start] == 0)
            {
                ++start;
            }

            if(i >= 0 && start <= length)
            {
                trimmedArray = new byte[i - start + 1];
                System.arraycopy(bytes, start, trimmedArray, 0, i - start + 1);
            }
        }

        return trimmedArray;
    }
}
