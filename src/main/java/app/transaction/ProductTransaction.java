/*
 * Transaction base holding an Amount, a list of Product items, a group ID and a completed flag,
 * all fixed at construction. It extends BaseTransaction directly rather than ReferenceTransaction,
 * so it carries a merchant invoice ID but no original transaction ID. Parcelling appends these
 * four fields after BaseTransaction's, in the same order on write and read.
 */
package app.transaction;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is the super class for all types of transactions that need a list of products/services/items for each amount.
 */
public abstract class ProductTransaction extends BaseTransaction {

    public final Amount amount;
    /**
     * Only the reference is final. The list passed in is stored as given, and getProducts returns
     * that same list.
     */
    public final List<Product> products;
    public final String transactionGroupId;
    public final Boolean completed;

    public ProductTransaction(TransactionType type, Amount amount, List<Product> products,
                              String clerkId, String gpsLongitude, String gpsLatitude,
                              String transactionGroupID, String transactionNotes, String merchantInvoiceId,
                              Boolean showNotesAndInvoiceOnReceipt, String customReference, Boolean completed, String orderNumber) {
        // Passes a null locale, so BaseTransaction takes the locale from the preference when one
        // exists. Otherwise the locale stays null.
        super(type, clerkId, gpsLongitude, gpsLatitude, transactionNotes, merchantInvoiceId, showNotesAndInvoiceOnReceipt, customReference, orderNumber, null);

        this.amount = amount;
        this.products = products;
        this.transactionGroupId = transactionGroupID;
        this.completed = completed;
    }

    /**
     * Constructor with locale parameter
     */
    public ProductTransaction(TransactionType type, Amount amount, List<Product> products,
                              String clerkId, String gpsLongitude, String gpsLatitude,
                              String transactionGroupId, String transactionNotes, String merchantInvoiceId,
                              Boolean showNotesAndInvoiceOnReceipt, String customReference, Boolean completed, String orderNumber, Locale locale) {
        // A non-null locale is kept as given. A null one gets the same preference fallback as the
        // other constructor.
        super(type, clerkId, gpsLongitude, gpsLatitude, transactionNotes, merchantInvoiceId, showNotesAndInvoiceOnReceipt, customReference, orderNumber, locale);
        this.amount = amount;
        this.products = products;
        this.transactionGroupId = transactionGroupId;
        this.completed = completed;
    }

    public ProductTransaction(Parcel in) {
        super(in);
        this.amount = in.readParcelable(Amount.class.getClassLoader());
        // Reads back what writeToParcel wrote. Because a null list is written as empty, a
        // parcelled copy always has a non-null products list, possibly empty.
        this.products = in.createTypedArrayList(Product.CREATOR);
        this.transactionGroupId = in.readString();
        // readValue and writeValue both carry null, so a null completed flag stays null across the
        // parcel.
        this.completed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The amount of the transaction
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * List of Products that are in this transaction
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * The Transaction Group ID
     */
    public String getTransactionGroupID() {
        return transactionGroupId;
    }

    /**
     * Whether the transaction is marked as completed
     */
    public Boolean isCompleted() {
        return completed;
    }

    @Override
    public abstract int describeContents();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.amount, flags);
        // A null products list is written as an empty one. For example, null before a parcel round
        // trip becomes an empty list after it.
        dest.writeTypedList(this.products == null ? new ArrayList() : this.products);
        dest.writeString(this.transactionGroupId);
        dest.writeValue(this.completed);
    }
}
