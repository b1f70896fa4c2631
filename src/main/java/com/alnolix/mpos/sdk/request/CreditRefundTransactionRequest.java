/*
 * Builds a credit refund request that has no fields of its own: each constructor only fills
 * defaults and sends the values to its amount transaction superclass, with the type fixed to
 * TransactionType.CreditRefund. Parcel reading and writing are both left wholly to the superclass.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.AmountTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

public class CreditRefundTransactionRequest extends AmountTransaction {

    /**
     * Shortest form: transaction notes, reference number, notes and receipt number become null one
     * step at a time, and the show-notes flag becomes Boolean.FALSE at the end of the chain.
     */
    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude) {
        this(clientTransactionID, amount, gpsLatitude, gpsLongitude, (String)null);
    }

    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        this(clientTransactionID, amount, gpsLatitude, gpsLongitude, transactionNotes, (String)null);
    }

    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber) {
        this(clientTransactionID, amount, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, (String)null);
    }

    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes) {
        this(clientTransactionID, amount, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, (String)null);
    }

    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, String receiptNumber) {
        // The show-notes flag becomes Boolean.FALSE rather than null when the caller leaves it
        // out.
        this(clientTransactionID, amount, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, receiptNumber, Boolean.FALSE);
    }

    public CreditRefundTransactionRequest(String clientTransactionID, Amount amount, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, String receiptNumber, Boolean showNotesAndInvoiceOnReceipt) {
        // Every constructor ends here, so each instance is marked as a credit refund. The client
        // transaction ID comes before the amount in these parameter lists.
        super(TransactionType.CreditRefund, clientTransactionID, amount, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, receiptNumber, showNotesAndInvoiceOnReceipt);
    }

    /**
     * Reads nothing beyond the superclass part, since the class adds no state.
     */
    public CreditRefundTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        // Writes only the superclass part. A field added to this class must be written here and
        // read in the Parcel constructor, in the same order.
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
    }

    /**
     * Android uses this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CreditRefundTransactionRequest> CREATOR = new Parcelable.Creator<CreditRefundTransactionRequest>() {
        @Override
        public CreditRefundTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditRefundTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditRefundTransactionRequest[] newArray(int size) {
            return new CreditRefundTransactionRequest[size];
        }
    };


}
