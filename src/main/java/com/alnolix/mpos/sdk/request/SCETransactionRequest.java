/*
 * Builds a sale request of type CreditSale from the parent's tokenizable sale fields, without
 * adding any fields of its own, and the class is marked deprecated. The shorter constructor passes
 * a null extra field to the longer one, which calls the parent. Parceling writes and reads nothing
 * beyond what the parent handles.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

@Deprecated
public class SCETransactionRequest extends TokenizableSaleTransactionRequest implements Parcelable {

    /**
     * Only the parent's fields are in the parcel, so super(in) is the whole read.
     */
    public SCETransactionRequest(final Parcel in) {
        super(in);
    }

    public SCETransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final String comment,
            final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId, invoiceUnique, null);
    }

    public SCETransactionRequest(final Amount amount, final List<Product> products, final String customerId, final String name, final String number, final String comment,
            final String referenceNumber, final String transactionNote, final Boolean sendReceipt, final TokenRequestParameters tokenRequirements,
            final String locationId, final Boolean invoiceUnique, final String extraField) {
        // Unlike SCECreditSaleTransactionRequest, this call passes no locale to the parent.
        super(TransactionType.CreditSale, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequirements, locationId,
                invoiceUnique, extraField);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing to the parent's output, so the parcel layout is exactly the parent's.
        super.writeToParcel(dest, flags);
    }

    /**
     * Android rebuilds instances through this field by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<SCETransactionRequest> CREATOR = new Parcelable.Creator<SCETransactionRequest>() {
        @Override
        public SCETransactionRequest createFromParcel(Parcel in) {

            return new SCETransactionRequest(in);
        }

        @Override
        public SCETransactionRequest[] newArray(int size) {

            return new SCETransactionRequest[size];
        }
    };
}
