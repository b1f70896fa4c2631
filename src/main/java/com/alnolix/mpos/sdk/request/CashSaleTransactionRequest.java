package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Cash sale request with an optional product list. Each shorter constructor fills the omitted
 * arguments with null and delegates until the last one reaches ProductTransaction.
 */
public class CashSaleTransactionRequest extends ProductTransaction {

    /**
     * Parcelable Creator for CashSaleTransactionRequest
     */
    public static final Parcelable.Creator<CashSaleTransactionRequest> CREATOR
            = new Parcelable.Creator<CashSaleTransactionRequest>() {
        public CashSaleTransactionRequest createFromParcel(Parcel in) {
            return new CashSaleTransactionRequest(in);
        }

        public CashSaleTransactionRequest[] newArray(int size) {
            return new CashSaleTransactionRequest[size];
        }
    };

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param in - parcel from which to de-serialize object
     */
    public CashSaleTransactionRequest(Parcel in) {
        // No fields of its own, so the superclass reads the whole parcel.
        super(in);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount            - Amount of the transaction
     * @param skipReceipt       - Option to skip the receipt screen
     */
    public CashSaleTransactionRequest(Amount amount, Boolean skipReceipt) {
        // Only amount and skipReceipt are set. Products, ids, times, GPS, notes, order number, the
        // receipt option and the purchase order number all stay null.
        this(amount, null, null, null, null, null, null, null, null, skipReceipt);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount            - Amount of the transaction
     * @param products          - list of Products for this sale
     * @param createdTime       - Time the transaction request was created
     * @param gpsLatitude       - GPS latitude
     * @param gpsLongitude      - GPS longitude
     */
    public CashSaleTransactionRequest(Amount amount, List<Product> products, String createdTime, String gpsLatitude, String gpsLongitude) {
        // clientTransactionId defaults to null.
        this(amount, products, null, createdTime, gpsLatitude, gpsLongitude);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount                - Amount of the transaction
     * @param products              - list of Products for this sale
     * @param clientTransactionId   - Client provided transaction id
     * @param createdTime           - Time the transaction request was created
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     */
    public CashSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude) {
        // Notes, order number, showNotesAndInvoiceOnReceipt and skipReceipt default to null;
        // skipReceipt is null here, not false.
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, null, null, null, null);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount                        - Amount of the transaction
     * @param products                      - list of Products for this sale
     * @param clientTransactionId           - Client provided transaction id
     * @param createdTime                   - Time the transaction request was created
     * @param gpsLatitude                   - GPS latitude
     * @param gpsLongitude                  - GPS longitude
     * @param notes                         - Merchant transaction notes
     * @param orderNumber                   - Merchant order number
     * @param showNotesAndInvoiceOnReceipt  - Option to show notes and invoice on the receipt
     */
    public CashSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt) {
        // skipReceipt defaults to null.
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, null);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount                        - Amount of the transaction
     * @param products                      - list of Products for this sale
     * @param clientTransactionId           - Client provided transaction id
     * @param createdTime                   - Time the transaction request was created
     * @param gpsLatitude                   - GPS latitude
     * @param gpsLongitude                  - GPS longitude
     * @param notes                         - Merchant transaction notes
     * @param orderNumber                   - Merchant order number
     * @param showNotesAndInvoiceOnReceipt  - Option to show notes and invoice on the receipt
     * @param skipReceipt                   - Option to skip the receipt screen
     */
    public CashSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, Boolean skipReceipt) {
        // customerPONumber defaults to null.
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, skipReceipt, null);
    }

    /**
     * Create a new CashSaleTransactionRequest
     *
     * @param amount                        - Amount of the transaction
     * @param products                      - list of Products for this sale
     * @param clientTransactionId           - Client provided transaction id
     * @param createdTime                   - Time the transaction request was created
     * @param gpsLatitude                   - GPS latitude
     * @param gpsLongitude                  - GPS longitude
     * @param notes                         - Merchant transaction notes
     * @param orderNumber                   - Merchant order number
     * @param showNotesAndInvoiceOnReceipt  - Option to show notes and invoice on the receipt
     * @param skipReceipt                   - Option to skip the receipt screen
     * @param customerPONumber              - Customer's purchase order number
     */
    public CashSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, Boolean skipReceipt, String customerPONumber) {
        // customerPONumber is passed before skipReceipt, the reverse of this signature. The two
        // trailing superclass arguments are always null for cash sales.
        super(TransactionType.CashSale, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, customerPONumber, skipReceipt, null, null);
    }

    /**
     * No special contents in the parcel
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialize the object into a Parcel
     * @param out - object for the parcel to serialize
     * @param flags - how the object should be written
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only superclass data, in step with the Parcel constructor.
        super.writeToParcel(out, flags);
    }

}
