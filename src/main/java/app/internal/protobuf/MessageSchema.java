package app.internal.protobuf;

/** Creates, fills and freezes messages of one type. */
public interface MessageSchema<T> {
    T newInstance();

    void mergeFrom(T message, byte[] data, int position, int limit, DecodeResult result) throws InvalidProtocolBufferException;

    void makeImmutable(T message);
}
