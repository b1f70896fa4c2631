package app.transaction;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * This class is the super class for all types of transactions that need a list of products/services/items and a tokenization identifier.
 */
public abstract class TokenTransaction extends ProductTransaction {
    public final String tokenReferenceNumber;
    public final String tokenIdentifier;

    public TokenTransaction(TransactionType type, Amount amount, String tokenReferenceNumber, String tokenIdentifier, List<Product> products,
                            String clerkId, String gpsLongitude, String gpsLatitude,
                            String transactionGroupID, String transactionNotes, String merchantInvoiceId,
                            Boolean showNotesAndInvoiceOnReceipt, String customReference,
                            Boolean completed, String orderNumber) {
        // The locale is null here, so BaseTransaction uses the preference locale when one is set.
        super(type, amount, products, clerkId, gpsLongitude, gpsLatitude, transactionGroupID, transactionNotes, merchantInvoiceId, showNotesAndInvoiceOnReceipt, customReference, completed, orderNumber, null);
        this.tokenReferenceNumber = tokenReferenceNumber;
        this.tokenIdentifier = tokenIdentifier;
    }

    public TokenTransaction(Parcel in) {
        super(in);
        // Token fields come after every ProductTransaction field in the parcel. The reference
        // number is read before the identifier, matching writeToParcel.
        this.tokenReferenceNumber = in.readString();
        this.tokenIdentifier = in.readString();
    }

    /**
     * This is the token identifier of the payment method that was inputted.
     */
    @SuppressWarnings("unused")
    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    /**
     * The token reference number of the transaction.
     */
    @SuppressWarnings("unused")
    public String getTokenReferenceNumber() {
        return tokenReferenceNumber;
    }

    @Override
    public abstract int describeContents();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent fields must be written first because the Parcel constructor calls super(in)
        // before reading the token fields.
        super.writeToParcel(dest, flags);
        // Swapping these two writes without swapping the reads would silently exchange the two
        // token values.
        dest.writeString(this.tokenReferenceNumber);
        dest.writeString(this.tokenIdentifier);
    }
}
