/*
 * Builds and parcels a store-and-forward request of type CreditSale. It adds a UCI format and a
 * flag for card expiration-date validation to the fields kept by
 * BaseStoreAndForwardTransactionRequest. Each constructor forwards to one with more arguments,
 * filling in nulls, an Unknown format, a null extra field, null token parameters and a false
 * validation flag. Only the fifteen-argument constructor calls the parent. The parcel holds the
 * parent's fields, then the format name, then the flag, read back in the same order.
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

public class StoreAndForwardCreditSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    /**
     * A primitive, so it is false unless set and can never be null.
     */
    public boolean validateCardExpirationDate;
    /**
     * Public and not final; if it is set to null, writeToParcel still writes the Unknown name.
     */
    public UCIFormat uciFormat;

    public StoreAndForwardCreditSaleTransactionRequest(Parcel in) {
        // super(in) consumes the parent's fields, so the format name and flag below are read in
        // the order writeToParcel wrote them.
        super(in);
        // valueOf fails with IllegalArgumentException on a name outside UCIFormat; only constant
        // names are ever written.
        uciFormat = UCIFormat.valueOf(in.readString());
        // The cast Boolean is unboxed into the primitive field, which relies on the writer always
        // supplying a non-null value.
        validateCardExpirationDate = (Boolean)in.readValue(Boolean.class.getClassLoader());
    }


    /**
     * Only amount and invoiceUnique are set; the rest of the chain gives null products, customer
     * fields, comment, reference and note, plus the Unknown format and a false validation flag.
     */
    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, Boolean invoiceUnique) {
        this(amount, null, null, null, null, invoiceUnique);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String name, String number, String comment, Boolean invoiceUnique) {
        this(amount, products, null, name, number, comment, invoiceUnique);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, comment, null, null, null, null, invoiceUnique);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique) {
        // Adds UCIFormat.Unknown as the default format.
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, UCIFormat.Unknown);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, null);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, extraField, null);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField, TokenRequestParameters tokenRequestParameters) {
        // A caller who does not choose gets no expiration-date validation.
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, uciFormat, extraField, tokenRequestParameters, false);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField, TokenRequestParameters tokenRequestParameters, boolean validateCardExpirationDate) {
        // The transaction type is fixed to CreditSale, and the token parameters go to the parent
        // last, after extraField.
        super(TransactionType.CreditSale, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, extraField, tokenRequestParameters);
        this.uciFormat = uciFormat;
        this.validateCardExpirationDate = validateCardExpirationDate;
    }


    public UCIFormat getUCIFormat() {
        return uciFormat;
    }
    public Boolean isValidateCardExpirationDate() {
        // Autoboxes the primitive field, so callers never receive null.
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
        // Boxed before writing, so the Parcel constructor's cast to Boolean and unboxing get a
        // non-null value.
        dest.writeValue(Boolean.valueOf(validateCardExpirationDate));
    }

    /**
     * Android rebuilds instances through this field by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<StoreAndForwardCreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardCreditSaleTransactionRequest>() {
        @Override
        public StoreAndForwardCreditSaleTransactionRequest createFromParcel(Parcel in) {

            return new StoreAndForwardCreditSaleTransactionRequest(in);
        }

        @Override
        public StoreAndForwardCreditSaleTransactionRequest[] newArray(int size) {

            return new StoreAndForwardCreditSaleTransactionRequest[size];
        }
    };
}
