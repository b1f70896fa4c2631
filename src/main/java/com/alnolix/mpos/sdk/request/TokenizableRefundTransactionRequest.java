/*
 * Abstract base for refund requests that can carry token parameters. It forwards the shared data
 * to BaseTransaction under a transaction type chosen by the caller and keeps
 * TokenRequestParameters in this class, writing them after the base fields. Subclasses supply the
 * CREATOR and must call super.writeToParcel before adding their own values, so the read order
 * still matches.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public abstract class TokenizableRefundTransactionRequest extends BaseTransaction {
    /**
     * Public and mutable. It may be null; a null is written and read back as null.
     */
    public TokenRequestParameters tokenRequestParameters;

    public TokenizableRefundTransactionRequest(Parcel in) {
        super(in);
        // Read after super(in), in the same position where writeToParcel appends it.
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    public TokenizableRefundTransactionRequest(TransactionType transactionType,
                                               String clientTransactionId,
                                               String createdTime,
                                               String createdTimeZone,
                                               String transactionNotes,
                                               String orderNumber,
                                               Boolean showNotesAndInvoiceOnReceipt,
                                               String invoiceNumber,
                                               TokenRequestParameters tokenRequestParameters,
                                               String customerEmail) {
        // The final base argument is null. tokenRequestParameters is not passed to BaseTransaction
        // and is kept only in this class.
        super(transactionType, clientTransactionId, createdTime, createdTimeZone,
                transactionNotes, orderNumber, showNotesAndInvoiceOnReceipt, invoiceNumber, customerEmail, null);
        this.tokenRequestParameters = tokenRequestParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the read in the Parcel constructor.
        dest.writeParcelable(tokenRequestParameters, flags);
    }
}
