// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data): one (x, y) point, parcelable like the original.
package com.github.mikephil.charting.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Entry implements Parcelable {
    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    protected Entry(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only x and y go into the parcel. MPAndroidChart's Entry also writes a flag and any
        // attached data object.
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel source) {
            return new Entry(source);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };
}
