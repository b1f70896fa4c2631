package app.internal.protobuf;

/** A message that can carry extensions. */
public abstract class ExtendableMessage extends GeneratedMessage {
}
