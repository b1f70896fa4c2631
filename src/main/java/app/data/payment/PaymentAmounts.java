package app.data.payment;

import android.os.Parcel;
import android.os.Parcelable;

import app.roam.types.TenderType2;

public class PaymentAmounts implements Parcelable {
    public static final Creator<PaymentAmounts> CREATOR = new Creator<PaymentAmounts>() {
        @Override
        public PaymentAmounts createFromParcel(Parcel in) {
            return new PaymentAmounts(in);
        }

        @Override
        public PaymentAmounts[] newArray(int size) {
            return new PaymentAmounts[size];
        }
    };
    /**
     * These boxed values are unboxed in writeToParcel, so all three must be non-null before
     * parceling.
     */
    public Double subtotal;
    public Double tax;
    public Double tip;
    public TenderType2 status;
    public FieldRule kind;
    public boolean approved;

    /**
     * Read order must match writeToParcel exactly; one mismatch misreads every later field.
     */
    public PaymentAmounts(Parcel in) {
        subtotal = in.readDouble();
        tax = in.readDouble();
        tip = in.readDouble();
        status = (TenderType2) in.readSerializable();
        kind = (FieldRule) in.readSerializable();
        // The boolean travels as one byte, and any nonzero byte reads as true.
        approved = (in.readByte() != 0);
    }

    public PaymentAmounts(Double argSub, Double argTax, Double argTotal, TenderType2 argStatus, FieldRule argServ, boolean argApproved) {
        subtotal = argSub;
        tax = argTax;
        tip = argTotal;
        status = argStatus;
        kind = argServ;
        approved = argApproved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(subtotal);
        dest.writeDouble(tax);
        dest.writeDouble(tip);
        // Both fields use Java serialization, so their classes must stay serialization-compatible
        // between writer and reader.
        dest.writeSerializable(status);
        dest.writeSerializable(kind);
        dest.writeByte((byte) (approved ? 1 : 0));
    }
}
