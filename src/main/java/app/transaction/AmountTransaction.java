/*
 * A reference transaction that also carries an Amount. The amount stays replaceable through
 * setAmount while the inherited fields are final. Parcelling writes the amount after everything
 * ReferenceTransaction writes.
 */
package app.transaction;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * This class is the super class for all types of transactions that need an amount.
 */
public abstract class AmountTransaction extends ReferenceTransaction {

    public Amount amount;

    public AmountTransaction(TransactionType type, String originalSaleTransactionID, Amount amount, String clerkId,
                             String gpsLongitude, String gpsLatitude, String customReference, String transactionNotes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt) {

        // No merchant invoice ID or locale is taken here. ReferenceTransaction passes null for
        // both, so BaseTransaction falls back to the preference locale.
        super(type, originalSaleTransactionID,clerkId, gpsLongitude, gpsLatitude, customReference, transactionNotes, orderNumber, showNotesAndInvoiceOnReceipt);

        this.amount = amount;
    }

    public AmountTransaction(Parcel in) {
        super(in);

        // Must be read at the same position where writeToParcel writes it, after all superclass
        // fields, or every later read shifts.
        this.amount = in.readParcelable(Amount.class.getClassLoader());
    }

    /**
     * The amount of the transaction
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Set the amount of the transaction
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public abstract int describeContents();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.amount, flags);
    }
}
