/*
 * Builds a credit sale adjustment request that adds the ID of an earlier sale to the product
 * transaction fields of its superclass. There are three constructors: a compact one, a full one
 * without a merchant reference, and the widest one, which fixes the type to
 * TransactionType.CreditSaleAdjust. In the Parcel form, the sale ID comes after the superclass
 * part in both writing and reading.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditSaleAdjustTransactionRequest extends ProductTransaction {

    /**
     * Final and taken as given; nothing here checks it for null.
     */
    public final String originalSaleTransactionId;

    /**
     * Compact form: the caller's notes go into the notes slot, and the show-notes flag is null
     * rather than false. Products, client ID, location, transaction notes, reference and receipt
     * are all null.
     */
    public CreditSaleAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, String notes, Boolean ignoreAVSResult) {
        this(originalSaleTransactionId, amount, (List)null, (String)null, (String)null, (String)null, (String)null, (String)null, notes, (Boolean)null, (String)null, ignoreAVSResult);
    }

    public CreditSaleAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, Boolean ignoreAVSResult) {
        // Only the merchant reference is defaulted to null here.
        this(originalSaleTransactionId, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAVSResult, (String)null);
    }

    public CreditSaleAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, Boolean ignoreAVSResult, String merchantReference) {
        // The type is fixed here for every constructor path.
        super(TransactionType.CreditSaleAdjust, amount, products, clientTransactionId, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, receiptNumber, ignoreAVSResult, merchantReference);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return this.originalSaleTransactionId;
    }

    /**
     * The superclass reads its part first; the sale ID is read last, matching writeToParcel.
     */
    public CreditSaleAdjustTransactionRequest(Parcel a_kBuffer) {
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
    public static final Parcelable.Creator<CreditSaleAdjustTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleAdjustTransactionRequest>() {
        @Override
        public CreditSaleAdjustTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditSaleAdjustTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditSaleAdjustTransactionRequest[] newArray(int size) {
            return new CreditSaleAdjustTransactionRequest[size];
        }
    };

}
