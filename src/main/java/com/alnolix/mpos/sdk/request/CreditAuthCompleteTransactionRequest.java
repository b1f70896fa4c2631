/*
 * Builds a request to complete an earlier credit authorization, typed CreditAuthCompletion,
 * keeping the original sale's id beside the product transaction data. Five constructors form a
 * chain; each adds one trailing parameter and passes null for it, in the order client transaction
 * id, customer PO number, skip-receipt flag, notes, tax ID number. The last constructor hands
 * everything to ProductTransaction and stores the id. writeToParcel appends the id after the
 * superclass fields, and the parcel constructor reads it back from the same place.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class CreditAuthCompleteTransactionRequest
        extends ProductTransaction {

    public static final Parcelable.Creator<CreditAuthCompleteTransactionRequest> CREATOR
            = new Parcelable.Creator<CreditAuthCompleteTransactionRequest>() {
        public CreditAuthCompleteTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthCompleteTransactionRequest(in);
        }

        public CreditAuthCompleteTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteTransactionRequest[size];
        }
    };

    public final String originalSaleTransactionId;

    public CreditAuthCompleteTransactionRequest(Parcel in) {
        super(in);
        // Read only after super(in) has consumed the superclass data, matching the order in which
        // writeToParcel writes it.
        this.originalSaleTransactionId = in.readString();
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String createdTime, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, amount, products, null, createdTime, gpsLatitude, gpsLongitude);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude) {
        this(originalSaleTransactionId, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, null);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String customerPONumber) {
        // Passes a null Boolean for skipReceipt rather than false, so an unspecified value reaches
        // the superclass as null.
        this(originalSaleTransactionId, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, customerPONumber,null);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String customerPONumber, Boolean skipReceipt) {
        this(originalSaleTransactionId, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, customerPONumber, skipReceipt, null);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String customerPONumber, Boolean skipReceipt, String notes) {
        this(originalSaleTransactionId, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, customerPONumber, skipReceipt, notes, null);
    }

    public CreditAuthCompleteTransactionRequest(String originalSaleTransactionId, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String customerPONumber, Boolean skipReceipt, String notes, String taxIDNumber) {
        // No constructor takes an order number or a show-notes flag, so the order number is always
        // null and the flag always false. The notes move from their place after skipReceipt to the
        // position the superclass takes, ahead of the order number.
        super(TransactionType.CreditAuthCompletion, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, null, false, customerPONumber, skipReceipt, taxIDNumber);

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
