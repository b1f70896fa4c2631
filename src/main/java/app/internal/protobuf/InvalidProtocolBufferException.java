/*
 * Parse failure for the array decoders; each factory method builds a new exception with a fixed
 * message for one kind of malformed input: input ending mid-field, a negative length, a mismatched
 * end-group tag or invalid UTF-8.
 */
package app.internal.protobuf;

/** The library's parse failure, with the factory methods the array decoders throw. */
public class InvalidProtocolBufferException extends com.google.protobuf.InvalidProtocolBufferException {

    public InvalidProtocolBufferException(String description) {
        super(description);
    }

    public static InvalidProtocolBufferException truncatedMessage() {
        return new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
    }

    public static InvalidProtocolBufferException negativeSize() {
        return new InvalidProtocolBufferException("A protocol message field claimed to have a negative length.");
    }

    public static InvalidProtocolBufferException invalidEndGroup() {
        return new InvalidProtocolBufferException("Protocol message end-group tag did not match expected tag.");
    }

    /**
     * StringUtf8's decoder throws this when a multi-byte sequence is cut off at the end of its
     * slice.
     */
    public static InvalidProtocolBufferException invalidUtf8() {
        return new InvalidProtocolBufferException("Protocol message had invalid UTF-8.");
    }
}
