/*
 * A list of boxed Integer values; addInt appends one at the end.
 */
package app.internal.protobuf;

import java.util.ArrayList;

/** A repeated int field. */
public class RepeatedIntField extends ArrayList<Integer> implements RepeatedField<Integer> {

    public void addInt(int value) {
        add(value);
    }
}
