/*
 * Builds a forced credit sale request that adds an authorization code, a system trace audit number
 * and a UCI format to the product transaction fields of its superclass. Each shorter constructor
 * adds one default and calls the next: null for reference, notes and receipt, Boolean.FALSE for
 * the AVS flag, UCIFormat.Unknown for the format, and null for the merchant reference. The widest
 * form fixes the type to TransactionType.CreditForceSale. Parcel output is the superclass part,
 * then the code, then the audit number, then the format name, and the Parcel constructor reads
 * them back in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditForceSaleTransactionRequest extends ProductTransaction {

    /**
     * Stored as given; a null code is written and read back as null.
     */
    public final String authorizationCode;
    /**
     * A boxed Integer, so it may be null; the Parcel methods below keep that null.
     */
    public final Integer systemTraceAuditNumber;
    /**
     * Public and mutable; a null value is stored in a Parcel as Unknown.
     */
    public UCIFormat uciFormat;

    /**
     * Reads the superclass part first, then the three fields in the order writeToParcel writes
     * them.
     */
    public CreditForceSaleTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
        this.authorizationCode = a_kBuffer.readString();
        // readValue paired with writeValue stores a type marker with the value, so a null audit
        // number comes back as null instead of failing as a primitive read would.
        this.systemTraceAuditNumber = (Integer)a_kBuffer.readValue(Integer.class.getClassLoader());
        // valueOf throws for a name that is not a UCIFormat constant; writeToParcel below never
        // writes null here.
        this.uciFormat = UCIFormat.valueOf(a_kBuffer.readString());
    }

    /**
     * Shortest form: reference number, notes and showNotesAndInvoiceOnReceipt become null, and the
     * later defaults come from the rest of the chain.
     */
    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber) {
        this(amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, authorizationCode, systemTraceAuditNumber, (String)null, (String)null, (Boolean)null);
    }

    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, authorizationCode, systemTraceAuditNumber, referenceNumber, notes, showNotesAndInvoiceOnReceipt, (String)null);
    }

    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber) {
        // The AVS flag becomes Boolean.FALSE rather than null when the caller leaves it out.
        this(amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, authorizationCode, systemTraceAuditNumber, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, Boolean.FALSE);
    }

    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, Boolean ignoreAVSResult) {
        this(amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, authorizationCode, systemTraceAuditNumber, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAVSResult, UCIFormat.Unknown);
    }

    /**
     * In this form and the next, the argument in the notes position is named clientNotes; it is
     * the same slot the earlier forms call notes.
     */
    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber, String referenceNumber, String clientNotes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, Boolean ignoreAVSResult, UCIFormat uciFormat) {
        this(amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, authorizationCode, systemTraceAuditNumber, referenceNumber, clientNotes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAVSResult, uciFormat, (String)null);
    }

    public CreditForceSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String authorizationCode, Integer systemTraceAuditNumber, String referenceNumber, String clientNotes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, Boolean ignoreAVSResult, UCIFormat uciFormat, String merchantReference) {
        // The type is fixed here, so every constructor path yields a forced credit sale.
        super(TransactionType.CreditForceSale, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, clientNotes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAVSResult, merchantReference);
        this.authorizationCode = authorizationCode;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
        this.uciFormat = uciFormat;
    }

    public String getAuthorizationCode() {
        return this.authorizationCode;
    }

    public Integer getSystemTraceAuditNumber() {
        return this.systemTraceAuditNumber;
    }

    public UCIFormat getUCIFormat() {
        return this.uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
        a_kBuffer.writeString(this.authorizationCode);
        a_kBuffer.writeValue(this.systemTraceAuditNumber);
        // A null format is written as Unknown's name, so it comes back as Unknown after
        // unparcelling.
        a_kBuffer.writeString(this.uciFormat != null ? this.uciFormat.name() : UCIFormat.Unknown.name());
    }

    /**
     * Android uses this static CREATOR to rebuild instances; createFromParcel passes the Parcel to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<CreditForceSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditForceSaleTransactionRequest>() {
        @Override
        public CreditForceSaleTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditForceSaleTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditForceSaleTransactionRequest[] newArray(int size) {
            return new CreditForceSaleTransactionRequest[size];
        }
    };

}
