/*
 * Holds the client-side id of an earlier transaction (originalClientTransactionId) together with
 * BaseTransaction data. The constructors add one default per step: null for the request's own id,
 * created time, zone and notes, then a null invoice number, then FALSE for the receipt flag. They
 * end in the seven-argument constructor, which passes TransactionType.Unknown to BaseTransaction
 * and stores the target id here. The id is parcelled after the base fields and read back in the
 * same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class StoreAndForwardVoidTransactionRequest extends BaseTransaction {
    public static final Creator<StoreAndForwardVoidTransactionRequest> CREATOR = new Creator<StoreAndForwardVoidTransactionRequest>() {
        public StoreAndForwardVoidTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardVoidTransactionRequest(in);
        }

        public StoreAndForwardVoidTransactionRequest[] newArray(int size) {
            return new StoreAndForwardVoidTransactionRequest[size];
        }
    };

    /**
     * This is the id of the transaction being referred to, not of this request; the request's own
     * id goes to BaseTransaction as clientTransactionId.
     */
    public final String originalClientTransactionId;

    /**
     * super(in) must consume the base fields first, which leaves the target id as the next string
     * in the parcel.
     */
    public StoreAndForwardVoidTransactionRequest(Parcel in) {
        super(in);
        originalClientTransactionId = in.readString();
    }

    /**
     * Takes only the target id. The request's own id, created time, zone, notes and invoice number
     * become null, and the receipt flag becomes FALSE.
     */
    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionId) {
        this(originalClientTransactionId, null, null, null, null);
    }

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionId,
                                                 String clientTransactionId,
                                                 String createdTime,
                                                 String createdTimeZone,
                                                 String transactionNotes) {
        // Adds a null invoice number.
        this(originalClientTransactionId, clientTransactionId, createdTime, createdTimeZone, transactionNotes, null);
    }

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionId,
                                                 String clientTransactionId,
                                                 String createdTime,
                                                 String createdTimeZone,
                                                 String transactionNotes,
                                                 String invoiceNumber) {
        // Defaults showNotesAndInvoiceOnReceipt to FALSE.
        this(originalClientTransactionId, clientTransactionId, createdTime, createdTimeZone, transactionNotes, invoiceNumber, Boolean.FALSE);
    }
    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionId,
                                                 String clientTransactionId,
                                                 String createdTime,
                                                 String createdTimeZone,
                                                 String transactionNotes,
                                                 String invoiceNumber,
                                                 Boolean showNotesAndInvoiceOnReceipt) {
        // Arguments reach BaseTransaction by position, with nulls in the fifth and sixth slots.
        // Reordering them would change which base field each value lands in.
        super(TransactionType.Unknown, clientTransactionId, createdTime, createdTimeZone, null, null, showNotesAndInvoiceOnReceipt, transactionNotes, invoiceNumber);
        this.originalClientTransactionId = originalClientTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored target id as given, which is null if the request was built with null.
     */
    public String getOriginalClientTransactionID() { return originalClientTransactionId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id after the base fields, matching the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(originalClientTransactionId);
    }
}
