/*
 * Builds a credit resale request that adds the ID of an earlier sale to the tokenizable sale
 * fields of its superclass, and moves it across Android Parcels. The constructors chain from short
 * to wide, filling defaults as they go: null for the client ID, reference and notes, primitive
 * false for both boolean flags, and null for the receipt, the token parameters and the merchant
 * reference. The widest form fixes the type to TransactionType.CreditSale. In the Parcel form, the
 * original sale ID comes after the superclass part in both writing and reading.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class CreditResaleTransactionRequest extends TokenizableSaleTransactionRequest {

    /**
     * Final and taken as given; no constructor checks it for null or empty.
     */
    public final String originalSaleTransactionId;

    /**
     * The client transaction ID is left null; the other defaults come from the next constructors
     * in the chain.
     */
    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        this(originalSaleTransactionId, amount, products, (String)null, gpsLatitude, gpsLongitude, transactionNotes);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        // Reference number and notes become null, and showNotesAndInvoiceOnReceipt becomes false;
        // it is a primitive here, so it can never be null.
        this(originalSaleTransactionId, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, (String)null, (String)null, false);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, boolean showNotesAndInvoiceOnReceipt) {
        // The receipt number becomes null and the AVS flag becomes false before the token
        // parameters and merchant reference are defaulted further down the chain.
        this(originalSaleTransactionId, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, (String)null, false);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, boolean showNotesAndInvoiceOnReceipt, String receiptNumber, boolean ignoreAvsResult) {
        this(originalSaleTransactionId, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAvsResult, (TokenRequestParameters)null);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, boolean showNotesAndInvoiceOnReceipt, String receiptNumber, boolean ignoreAvsResult, TokenRequestParameters tokenRequestParameters) {
        this(originalSaleTransactionId, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAvsResult, tokenRequestParameters, (String)null);
    }

    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, boolean showNotesAndInvoiceOnReceipt, String receiptNumber, boolean ignoreAvsResult, TokenRequestParameters tokenRequestParameters, String merchantReference) {
        // The type is set to CreditSale for every constructor path. Token parameters are passed to
        // the superclass before the receipt number, an order that differs from this constructor's
        // own parameter list.
        super(TransactionType.CreditSale, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, receiptNumber, ignoreAvsResult, merchantReference);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    /**
     * Compact form for referring to a sale by ID and amount only. Products, client ID, location,
     * notes, reference and receipt are all null, and the show-notes flag is false.
     */
    public CreditResaleTransactionRequest(String originalSaleTransactionId, Amount amount, boolean ignoreAVsResult) {
        this(originalSaleTransactionId, amount, (List)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, false, (String)null, ignoreAVsResult);
    }

    public String getOriginalSaleTransactionId() {
        return this.originalSaleTransactionId;
    }

    /**
     * The superclass reads its part first; the sale ID is read last, matching writeToParcel.
     */
    public CreditResaleTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
        this.originalSaleTransactionId = a_kBuffer.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
        // Written after the superclass fields; the Parcel constructor depends on this position.
        a_kBuffer.writeString(this.originalSaleTransactionId);
    }

    /**
     * Android uses this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CreditResaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditResaleTransactionRequest>() {
        @Override
        public CreditResaleTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditResaleTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditResaleTransactionRequest[] newArray(int size) {
            return new CreditResaleTransactionRequest[size];
        }
    };

}
