package app.common.util.safeparcel;

import android.os.Parcel;

/** A parcel whose field headers or sizes do not match what the reader expects. */
public class ParcelException extends RuntimeException {

    public ParcelException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
