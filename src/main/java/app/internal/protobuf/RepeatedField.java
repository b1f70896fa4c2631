package app.internal.protobuf;

import java.util.List;

/** A repeated message field. */
public interface RepeatedField<E> extends List<E> {
}
