/*
 * Parcelable bundle of a payment's amount, tip, tax rate, tender type, FieldRule and
 * reader-detection flag, used to pass these values between Android components. The fields are
 * written and read in one fixed order. The two object fields go through Java serialization, so
 * their types must be Serializable.
 */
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
    public Double amount;
    public Double tipAmount;
    public Double taxRate;
    public TenderType2 tenderType;
    public FieldRule invoiceDetails;
    public boolean startReaderDetection;

    /**
     * Reads in exactly the order writeToParcel writes. Changing either side alone shifts and
     * misreads every later field.
     */
    public PaymentAmounts(Parcel in) {
        amount = in.readDouble();
        tipAmount = in.readDouble();
        taxRate = in.readDouble();
        tenderType = (TenderType2) in.readSerializable();
        invoiceDetails = (FieldRule) in.readSerializable();
        // The boolean travels as a byte: 1 for true, 0 for false.
        startReaderDetection = (in.readByte() != 0);
    }

    public PaymentAmounts(Double argAmount, Double argTip, Double argTax, TenderType2 argTender, FieldRule argInvoice, boolean argDetect) {
        amount = argAmount;
        tipAmount = argTip;
        taxRate = argTax;
        tenderType = argTender;
        invoiceDetails = argInvoice;
        startReaderDetection = argDetect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Double fields are unboxed here, so each one must be non-null when the object is
        // written.
        dest.writeDouble(amount);
        dest.writeDouble(tipAmount);
        dest.writeDouble(taxRate);
        dest.writeSerializable(tenderType);
        dest.writeSerializable(invoiceDetails);
        dest.writeByte((byte) (startReaderDetection ? 1 : 0));
    }
}
