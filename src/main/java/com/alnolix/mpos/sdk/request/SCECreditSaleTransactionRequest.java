/*
 * Builds and parcels a credit-sale request of type CreditSale. It adds a UCI format and a
 * card-present flag to the tokenizable sale fields, including the amount and products, that the
 * parent keeps. The first constructor supplies a null locale. Each longer one adds a default
 * (Unknown format, false card-present, null extra field) until the sixteen-argument constructor
 * calls the parent. The parcel holds the parent's fields, then the format name, then the flag, and
 * the Parcel constructor reads them back in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;
import java.util.Locale;

public class SCECreditSaleTransactionRequest extends TokenizableSaleTransactionRequest implements Parcelable {
    /**
     * Public and final, but a caller can still pass null. writeToParcel turns null into Unknown,
     * so a round trip changes null into Unknown.
     */
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public Boolean isCardPresent() {
        return cardPresent;
    }

    /**
     * super(in) reads the parent's fields, amount and products among them, so the two reads below
     * line up with the last two writes in writeToParcel.
     */
    public SCECreditSaleTransactionRequest(Parcel in) {
        super(in);
        // Only names that writeToParcel writes are expected here; valueOf throws
        // IllegalArgumentException on a name that is not in UCIFormat.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Takes the same arguments as the next constructor except the locale, which is passed on as
     * null.
     */
    public SCECreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final String comment,
                                           final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
                                           final String locationId, final Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, null, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId, invoiceUnique);
    }

    public SCECreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final Locale locale,
            final String comment, final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique) {
        // Supplies UCIFormat.Unknown when no format is given.
        this(amount, products, customerId, name, number, locale, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId, invoiceUnique, UCIFormat.Unknown);
    }

    public SCECreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final Locale locale,
            final String comment, final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique, final UCIFormat uciFormat) {
        // Boolean.FALSE makes the card-present default an explicit false rather than null.
        this(amount, products, customerId, name, number, locale, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId, invoiceUnique, uciFormat, Boolean.FALSE);
    }

    public SCECreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final Locale locale,
            final String comment, final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique, final UCIFormat uciFormat, final Boolean cardPresent) {
        this(amount, products, customerId, name, number, locale, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId, invoiceUnique, uciFormat, cardPresent, null);
    }

    public SCECreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final Locale locale,
            final String comment, final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique, final UCIFormat uciFormat, final Boolean cardPresent, final String extraField) {
        // The locale is the parent's last argument, after extraField, though it comes sixth in
        // this parameter list; keep that order when editing the call.
        super(TransactionType.CreditSale, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId,
                invoiceUnique, extraField, locale );
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null format is written as Unknown, so the valueOf call on the read side always gets a
        // valid name.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        // writeValue tags the value's type, so a null cardPresent survives the round trip as null.
        dest.writeValue(cardPresent);
    }

    /**
     * Android rebuilds instances through this field; createFromParcel only calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SCECreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<SCECreditSaleTransactionRequest>() {
        @Override
        public SCECreditSaleTransactionRequest createFromParcel(Parcel in) {

            return new SCECreditSaleTransactionRequest(in);
        }

        @Override
        public SCECreditSaleTransactionRequest[] newArray(int size) {

            return new SCECreditSaleTransactionRequest[size];
        }
    };

}
