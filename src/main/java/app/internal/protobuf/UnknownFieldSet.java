package app.internal.protobuf;

import java.util.Arrays;

/** Fields of a message that no known field number matched, kept as tag and value in arrival order. */
public final class UnknownFieldSet {
    public int count;
    public int[] tags = new int[8];
    public Object[] values = new Object[8];

    public static UnknownFieldSet newInstance() {
        return new UnknownFieldSet();
    }

    public void addField(int tag, Object value) {
        if (count == tags.length) {
            tags = Arrays.copyOf(tags, count * 2);
            values = Arrays.copyOf(values, count * 2);
        }
        tags[count] = tag;
        values[count] = value;
        count++;
    }
}
