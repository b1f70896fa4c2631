/*
 * Builds a request to adjust an earlier credit authorization, typed CreditAuthAdjust. It holds the
 * id of the original sale alongside the product transaction's amount, products and receipt
 * options. The short constructor passes null for everything except the original id, amount, order
 * number and skip-receipt flag, and both constructors chain to the one that calls the superclass.
 * The id is immutable and travels through a Parcel after all superclass fields.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditAuthAdjustTransactionRequest extends ProductTransaction {

    public static final Parcelable.Creator<CreditAuthAdjustTransactionRequest> CREATOR
            = new Parcelable.Creator<CreditAuthAdjustTransactionRequest>() {
        public CreditAuthAdjustTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthAdjustTransactionRequest(in);
        }

        public CreditAuthAdjustTransactionRequest[] newArray(int size) {
            return new CreditAuthAdjustTransactionRequest[size];
        }
    };

    /**
     * Final, so it is assigned exactly once, either by the parcel constructor or by the full
     * constructor.
     */
    public final String originalSaleTransactionId;

    public CreditAuthAdjustTransactionRequest(Parcel in) {
        super(in);
        // Must be read only after super(in) has consumed the superclass fields, matching the write
        // order in writeToParcel.
        originalSaleTransactionId = in.readString();
    }

    public CreditAuthAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, String orderNumber, Boolean skipReceipt) {
        // The nulls fill products, client transaction id, created time, both coordinates and
        // notes, then the show-notes flag and the customer PO number.
        this(originalSaleTransactionId, amount, null, null, null, null, null, null, orderNumber, null, null, skipReceipt);
    }

    public CreditAuthAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, String customerPONumber, Boolean skipReceipt) {
        // Adds a null tax ID number.
        this(originalSaleTransactionId, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, customerPONumber, skipReceipt, null);
    }

    public CreditAuthAdjustTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, String customerPONumber, Boolean skipReceipt, String taxIDNumber) {
        super(TransactionType.CreditAuthAdjust, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, customerPONumber, skipReceipt, taxIDNumber);

        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(originalSaleTransactionId);
    }
}
