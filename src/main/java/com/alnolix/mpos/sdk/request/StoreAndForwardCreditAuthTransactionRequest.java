/*
 * Builds and parcels a store-and-forward request of type CreditAuth. It adds a UCI format and a
 * flag for card expiration-date validation to the fields kept by
 * BaseStoreAndForwardTransactionRequest. Constructors chain from two arguments up to fifteen,
 * filling in nulls, an Unknown format and a false validation flag, and only the longest one calls
 * the parent. The parent's fields are parceled first, then the format name, then the flag, and the
 * Parcel constructor reads them back in that order.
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

public class StoreAndForwardCreditAuthTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    /**
     * A primitive, so it cannot hold null and is false unless a constructor or a caller sets it.
     */
    public boolean validateCardExpirationDate;
    /**
     * Public and not final, so it can become null after construction; writeToParcel writes null as
     * Unknown.
     */
    public UCIFormat uciFormat;

    public StoreAndForwardCreditAuthTransactionRequest(Parcel in) {
        super(in);
        // valueOf throws IllegalArgumentException on a name that is not a UCIFormat constant;
        // writeToParcel only writes constant names.
        uciFormat = UCIFormat.valueOf(in.readString());
        // The Boolean read here is unboxed into the primitive field. This depends on writeToParcel
        // always writing a non-null Boolean in this position.
        validateCardExpirationDate = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Only amount and invoiceUnique are given; products, name, number and comment become null as
     * the call passes through the next constructors.
     */
    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, Boolean invoiceUnique) {
        this(amount, null, null, null, null, invoiceUnique);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String name, String number, String comment, Boolean invoiceUnique) {
        this(amount, products, null, name, number, comment, invoiceUnique);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, comment, null, null, null, null, invoiceUnique);
    }

    /**
     * Called with nulls for referenceNumber, transactionNote, sendReceipt and locationId by the
     * shorter constructors. From here the format defaults to Unknown.
     */
    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, UCIFormat.Unknown);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, null);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, extraField, null);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField, TokenRequestParameters tokenRequestParameters) {
        // Defaults expiration-date validation to false when the caller does not choose.
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, extraField, tokenRequestParameters, false);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField, TokenRequestParameters tokenRequestParameters, boolean validateCardExpirationDate) {
        // The token parameters are the parent's last argument, after extraField, and the
        // transaction type is fixed to CreditAuth.
        super(TransactionType.CreditAuth, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, extraField, tokenRequestParameters);
        this.uciFormat = uciFormat;
        this.validateCardExpirationDate = validateCardExpirationDate;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public Boolean isValidateCardExpirationDate() {
        // Boxes the primitive field, so the result is never null.
        return validateCardExpirationDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        // Boolean.valueOf boxes the primitive, so writeValue records the Boolean that the
        // readValue cast in the Parcel constructor expects.
        dest.writeValue(Boolean.valueOf(validateCardExpirationDate));
    }

    /**
     * Android rebuilds instances through this field by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<StoreAndForwardCreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardCreditAuthTransactionRequest>() {
        @Override
        public StoreAndForwardCreditAuthTransactionRequest createFromParcel(Parcel in) {

            return new StoreAndForwardCreditAuthTransactionRequest(in);
        }

        @Override
        public StoreAndForwardCreditAuthTransactionRequest[] newArray(int size) {

            return new StoreAndForwardCreditAuthTransactionRequest[size];
        }
    };
}
