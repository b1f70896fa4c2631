package app.transaction;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * This class is the super class for all types of transactions that need a reference to a transaction created previously.
 */
public abstract class ReferenceTransaction extends BaseTransaction {

    public final String originalSaleTransactionId;

    public ReferenceTransaction(Parcel in) {
        super(in);
        // Read after every BaseTransaction field, matching the write order in writeToParcel.
        this.originalSaleTransactionId = in.readString();
    }

    public ReferenceTransaction(TransactionType type, String originalSaleTransactionID,
                                String clerkId, String gpsLongitude, String gpsLatitude,
                                String customReference, String transactionNotes, String orderNumber,
                                Boolean showNotesAndInvoiceOnReceipt){
        // merchantInvoiceId is always null for reference transactions. The locale is null, so the
        // preference locale applies.
        super(type, clerkId, gpsLongitude, gpsLatitude, transactionNotes, null, showNotesAndInvoiceOnReceipt, customReference, orderNumber, null);
        this.originalSaleTransactionId = originalSaleTransactionID;
    }

    /**
     * The original Transaction ID of the Transaction that is referenced
     */
    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public abstract int describeContents();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent fields must be written first, since the Parcel constructor calls super(in)
        // before reading originalSaleTransactionId.
        super.writeToParcel(dest, flags);
        dest.writeString(this.originalSaleTransactionId);
    }
}
