/*
 * Holds the id of an earlier sale together with BaseTransaction data. The constructors add one
 * default per step: null notes, then a null invoice number, then a null customer email, then FALSE
 * for the receipt flag. They end in the eight-argument one, which passes TransactionType.Unknown
 * to BaseTransaction and keeps the sale id in this class. The id is parcelled after the base
 * fields and read back in the same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class VoidTransactionRequest extends BaseTransaction {
    /**
     * Unparcelling finds this field by name and rebuilds the object through the Parcel
     * constructor.
     */
    public static final Creator<VoidTransactionRequest> CREATOR = new Creator<VoidTransactionRequest>() {
        public VoidTransactionRequest createFromParcel(Parcel in) {
            return new VoidTransactionRequest(in);
        }

        public VoidTransactionRequest[] newArray(int size) {
            return new VoidTransactionRequest[size];
        }
    };

    /**
     * Identifies the earlier sale, as distinct from clientTransactionId, which identifies this
     * request. It is final, so it is fixed once the object is built.
     */
    public final String originalSaleTransactionId;

    /**
     * super(in) consumes the base fields first, which leaves the sale id as the next string.
     */
    public VoidTransactionRequest(Parcel in) {
        super(in);
        originalSaleTransactionId = in.readString();
    }

    /**
     * With only the four required values, notes, invoice number and email end up null and the
     * receipt flag ends up FALSE.
     */
    public VoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId,
                                  String createdTime, String createdTimeZone) {
        this(originalSaleTransactionId, clientTransactionId, createdTime, createdTimeZone, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId, String createdTime, String createdTimeZone, String transactionNotes) {
        this(originalSaleTransactionId, clientTransactionId, createdTime, createdTimeZone, transactionNotes, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId, String createdTime, String createdTimeZone, String transactionNotes, String invoiceNumber) {
        this(originalSaleTransactionId, clientTransactionId, createdTime, createdTimeZone, transactionNotes, invoiceNumber, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String clientTransactionId, String createdTime, String createdTimeZone, String transactionNotes, String invoiceNumber, String customerEmail) {
        // Defaults showNotesAndInvoiceOnReceipt to FALSE.
        this(originalSaleTransactionId, clientTransactionId, createdTime, createdTimeZone, transactionNotes, invoiceNumber, customerEmail, Boolean.FALSE);
    }

    public VoidTransactionRequest(String originalSaleTransactionId,
                                  String clientTransactionId,
                                  String createdTime,
                                  String createdTimeZone,
                                  String transactionNotes,
                                  String invoiceNumber,
                                  String customerEmail,
                                  Boolean showNotesAndInvoiceOnReceipt) {
        // Values reach BaseTransaction by position: invoiceNumber is fifth, null sixth, then the
        // receipt flag, notes and email. Reordering them would change which base field each value
        // lands in.
        super(TransactionType.Unknown, clientTransactionId, createdTime, createdTimeZone, invoiceNumber, null, showNotesAndInvoiceOnReceipt, transactionNotes, customerEmail);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored sale id, which is null if the request was built with null.
     */
    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the read in the Parcel constructor.
        dest.writeString(originalSaleTransactionId);
    }
}
