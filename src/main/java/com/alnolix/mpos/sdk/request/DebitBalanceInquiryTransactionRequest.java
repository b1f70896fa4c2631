/*
 * Builds a debit balance inquiry request that carries only a UCI format in addition to the base
 * transaction fields of its superclass. The constructors chain from short to wide: transaction
 * notes default to null, the format to UCIFormat.Unknown, and client notes to null. The widest
 * form fixes the type to TransactionType.DebitBalanceInquiry and passes null for the base fields
 * an inquiry does not use. In the Parcel form, the format name comes after the superclass part.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class DebitBalanceInquiryTransactionRequest extends BaseTransaction {

    /**
     * Public and mutable; a null value is stored in a Parcel as Unknown.
     */
    public UCIFormat uciFormat;

    /**
     * Shortest form: transaction notes and client notes become null, and the format becomes
     * Unknown.
     */
    public DebitBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude) {
        this(clientTransactionId, gpsLatitude, gpsLongitude, (String)null);
    }

    public DebitBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        // The format defaults to Unknown, the same value writeToParcel uses for a null format.
        this(clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, UCIFormat.Unknown);
    }

    public DebitBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, UCIFormat format) {
        this(clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, format, (String)null);
    }

    public DebitBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, UCIFormat format, String clientNotes) {
        // Null is passed for the two String positions and the Boolean position between the
        // location and the notes. Transaction notes go before client notes, the reverse of this
        // constructor's own order.
        super(TransactionType.DebitBalanceInquiry, clientTransactionId, gpsLatitude, gpsLongitude, (String)null, (String)null, (Boolean)null, transactionNotes, clientNotes);
        this.uciFormat = format;
    }

    public UCIFormat getUCIFormat() {
        return this.uciFormat;
    }

    public DebitBalanceInquiryTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
        // Read after the superclass part; valueOf throws for a name that is not a UCIFormat
        // constant.
        this.uciFormat = UCIFormat.valueOf(a_kBuffer.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
        // A null format is written as Unknown's name, so the reader never receives null.
        a_kBuffer.writeString(this.uciFormat != null ? this.uciFormat.name() : UCIFormat.Unknown.name());
    }

    /**
     * Android uses this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<DebitBalanceInquiryTransactionRequest> CREATOR = new Parcelable.Creator<DebitBalanceInquiryTransactionRequest>() {
        @Override
        public DebitBalanceInquiryTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new DebitBalanceInquiryTransactionRequest(a_kBuffer);
        }

        @Override
        public DebitBalanceInquiryTransactionRequest[] newArray(int size) {
            return new DebitBalanceInquiryTransactionRequest[size];
        }
    };

}
