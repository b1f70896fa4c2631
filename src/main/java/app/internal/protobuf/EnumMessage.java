package app.internal.protobuf;

/** A message that knows its default instance. */
public interface EnumMessage {
    Object getDefaultValue();
}
