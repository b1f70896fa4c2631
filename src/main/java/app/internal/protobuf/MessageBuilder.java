package app.internal.protobuf;

/** Schema of a generated message type that parses fields straight from a byte array. */
public abstract class MessageBuilder<T> implements MessageSchema<T> {

    public Object defaultInstance;

    /** Reads fields from data between start and end into message and returns the end position. */
    public abstract int parseFields(T message, byte[] data, int start, int end, int parseFlags, DecodeResult result);
}
