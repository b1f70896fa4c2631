/*
 * Parcelable name paired with an integer key, where items sort in ascending key order through
 * compareTo. The parcel holds the key and then the name, and the Parcel constructor reads them
 * back in that same order.
 */
package app.data.payment;

import android.os.Parcel;
import android.os.Parcelable;

public final class SortableItem implements Parcelable, Comparable<SortableItem> {
    public static final Creator<SortableItem> CREATOR = new Creator<SortableItem>() {
        @Override
        public SortableItem createFromParcel(Parcel in) {
            return new SortableItem(in);
        }

        @Override
        public SortableItem[] newArray(int size) {
            return new SortableItem[size];
        }
    };
    public final Integer sortKey;
    public final String name;

    @Override
    public int compareTo(SortableItem sortableItem) {
        // Delegates to Integer.compareTo, so a null key on either side throws.
        return sortKey.compareTo(sortableItem.sortKey);
    }

    public SortableItem(Parcel in) {
        sortKey = in.readInt();
        name = in.readString();
    }

    public SortableItem(Integer sortKey, String argValue) {
        this.sortKey = sortKey;
        this.name = argValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes the key to a plain int.
        dest.writeInt(sortKey);
        dest.writeString(name);
    }
}
