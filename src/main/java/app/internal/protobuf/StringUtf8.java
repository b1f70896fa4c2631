/*
 * Decodes a slice of a byte array as UTF-8 into a String, reading one lead byte at a time and
 * handing multi-byte sequences to CommonUtils helpers.
 */
package app.internal.protobuf;

import app.common.util.CommonUtils;

/** Strict UTF-8 decoding for string fields: malformed input is refused, not replaced. */
public final class StringUtf8 {

    public static final Processor processor = new Processor();

    public static final class Processor {

        public String decodeUtf8(byte[] bytes, int index, int size) throws InvalidProtocolBufferException {
            // The OR of index, size and the bytes left after the slice is negative if any one of
            // them is; e.g. length 10, index 8, size 4 leaves 10-8-4 = -2 and throws.
            if ((index | size | bytes.length - index - size) < 0) {
                throw new ArrayIndexOutOfBoundsException(
                        String.format("buffer length=%d, index=%d, size=%d", bytes.length, index, size));
            }
            int offset = index;
            int limit = offset + size;
            // size chars are enough, since each byte yields at most one char.
            char[] chars = new char[size];
            int count = 0;
            while (offset < limit) {
                byte b1 = bytes[offset++];
                if (CommonUtils.isAscii(b1)) {
                    chars[count++] = (char) b1;
                } else if (b1 < (byte) 0xE0) {
                    if (offset >= limit) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    CommonUtils.decodeTwoByteUtf8(b1, bytes[offset++], chars, count++);
                } else if (b1 < (byte) 0xF0) {
                    // A three-byte sequence needs two more bytes, so offset must sit below limit -
                    // 1.
                    if (offset >= limit - 1) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    CommonUtils.decodeThreeByteUtf8(b1, bytes[offset++], bytes[offset++], chars, count++);
                } else {
                    if (offset >= limit - 2) {
                        throw InvalidProtocolBufferException.invalidUtf8();
                    }
                    CommonUtils.decodeFourByteUtf8(b1, bytes[offset++], bytes[offset++], bytes[offset++], chars, count);
                    // A four-byte sequence becomes a surrogate pair occupying two chars.
                    count += 2;
                }
            }
            return new String(chars, 0, count);
        }
    }
}
