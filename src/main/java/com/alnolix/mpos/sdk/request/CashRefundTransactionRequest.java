package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.AmountTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Transaction request for cash refunding a transaction
 *
 */
public class CashRefundTransactionRequest extends AmountTransaction {

    /**
     * Parcelable Creator for CashRefundTransactionRequest
     */
    public static final Parcelable.Creator<CashRefundTransactionRequest> CREATOR
        = new Parcelable.Creator<CashRefundTransactionRequest>() {
        public CashRefundTransactionRequest createFromParcel(Parcel in) {
            return new CashRefundTransactionRequest(in);
        }

        public CashRefundTransactionRequest[] newArray(int size) {
            return new CashRefundTransactionRequest[size];
        }
    };

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param in - parcel from which to de-serialize object
     */
    public CashRefundTransactionRequest(Parcel in) {
        // This class adds no fields, so the superclass reads the whole parcel and the layout is
        // exactly the superclass's.
        super(in);
    }

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param clientTransactionId   - Client provided transaction id
     * @param amount                - Amount of the transaction
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     */
    public CashRefundTransactionRequest(String clientTransactionId, Amount amount, String gpsLatitude, String gpsLongitude) {
        // Without a creation time, createdTime is passed on as null.
        this(clientTransactionId, amount, null, gpsLatitude, gpsLongitude);
    }

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param clientTransactionId   - Client provided transaction id
     * @param amount                - Amount of the transaction
     * @param createdTime           - Time the transaction request was created
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     */
    public CashRefundTransactionRequest(String clientTransactionId, Amount amount, String createdTime, String gpsLatitude, String gpsLongitude) {
        // Notes default to null.
        this(clientTransactionId, amount, createdTime, gpsLatitude, gpsLongitude, null);
    }

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param clientTransactionId   - Client provided transaction id
     * @param amount                - Amount of the transaction
     * @param createdTime           - Time the transaction request was created
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     * @param notes                 - Merchant transaction notes
     */
    public CashRefundTransactionRequest(String clientTransactionId, Amount amount, String createdTime, String gpsLatitude, String gpsLongitude, String notes) {
        // The order number defaults to null.
        this(clientTransactionId, amount, createdTime, gpsLatitude, gpsLongitude, notes, null);
    }

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param clientTransactionId   - Client provided transaction id
     * @param amount                - Amount of the transaction
     * @param createdTime           - Time the transaction request was created
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     * @param notes                 - Merchant transaction notes
     * @param orderNumber           - Merchant order number
     */
    public CashRefundTransactionRequest(
        String clientTransactionId,
        Amount amount,
        String createdTime,
        String gpsLatitude,
        String gpsLongitude,
        String notes,
        String orderNumber
    ) {
        // skipSignature defaults to Boolean.FALSE, not null, so the signature step is kept unless
        // the caller asks to skip it.
        this(
            clientTransactionId,
            amount,
            createdTime,
            gpsLatitude,
            gpsLongitude,
            notes,
            orderNumber,
            Boolean.FALSE
        );
    }

    /**
     * Create a new CashRefundTransactionRequest
     *
     * @param clientTransactionId   - Client provided transaction id
     * @param amount                - Amount of the transaction
     * @param createdTime           - Time the transaction request was created
     * @param gpsLatitude           - GPS latitude
     * @param gpsLongitude          - GPS longitude
     * @param notes                 - Merchant transaction notes
     * @param orderNumber           - Merchant order number
     * @param skipSignature         - Option to skip the signature screen
     */
    public CashRefundTransactionRequest(
        String clientTransactionId,
        Amount amount,
        String createdTime,
        String gpsLatitude,
        String gpsLongitude,
        String notes,
        String orderNumber,
        Boolean skipSignature
    ) {
        // The null fills the superclass argument between the order number and skipSignature;
        // refunds always pass null there.
        super(
            TransactionType.CashRefund,
            clientTransactionId,
            amount,
            createdTime,
            gpsLatitude,
            gpsLongitude,
            notes,
            orderNumber,
            null,
            skipSignature
        );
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
        // Nothing beyond the superclass is written, matching the Parcel constructor, which reads
        // nothing extra.
        super.writeToParcel(out, flags);
    }

}
