package app.internal.protobuf;

/** Out-values of the array decoders in CommonUtils: the last int, long or object read. */
public final class DecodeResult {
    public int intValue;
    public long longValue;
    public Object object;
}
