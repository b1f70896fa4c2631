package app.roam.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A single item added to the currently active transaction-in-progress
 */
public class CartRecord implements Parcelable
{
    /**
     * A reference to a record in the database corresponding to this instance
     */
    public long recordId = -1;

    /**
     * Not written to the parcel, so an instance rebuilt from a Parcel has an empty map.
     */
    public Map<String, String> data = new HashMap<>();

    /**
     * Initializes a new instance
     * @param productList - Product List which this CartRecord instance should belong to
     * @param recordId - The unique ID for this instance in the database (-1 will assign automatically)
     */
    public CartRecord(ProductListLoader productList, long recordId)
    {
        // -- Assign the ID for the new instance --
        if (recordId < 0)
        {
            // productList must be non-null when recordId is negative; a non-negative recordId is
            // kept without touching it. The ID stays -1 when there is no database or no readable
            // handle.
            long nextId = -1;
            SQLiteDatabase db;

            // Query the local database to determine the next available ID for this record
            if ((productList.database != null) && (db = productList.database.getReadableDatabase()) != null) {

                // The next ID is MAX(_id) of the cart table plus one, so 41 becomes 42. Nothing is
                // inserted, so the ID is not reserved.
                Cursor cur = db.rawQuery(String.format(Locale.US, "SELECT MAX(%s) FROM %s", "_id", "cart"), null);

                if (cur != null && cur.moveToFirst())
                    nextId = cur.getLong(0) + 1;

                if (cur != null)
                    cur.close();
            }

            recordId = nextId;
        }

        this.recordId = recordId;
    }

    /**
     * Initializes a new instance based on the given parcel - Parcelable required
     * @param in - The parcel with record read details
     */
    private CartRecord(Parcel in)
    {
        // Reads in the order writeToParcel writes; recordId is the only value stored.
        this.recordId = in.readLong();
    }

    /*
     * Parcelable implementation
     */
    @Override
    public int describeContents()
    {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(recordId);
    }

    public static final Parcelable.Creator<CartRecord> CREATOR = new Parcelable.Creator<CartRecord>()
    {
        public CartRecord createFromParcel(Parcel in)
        {
            return new CartRecord(in);
        }

        public CartRecord[] newArray(int size)
        {
            return new CartRecord[size];
        }
    };
    /* --- end Parcelable implementation --- */
}
