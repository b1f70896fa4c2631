/*
 * Builds a credit authorization paid with a stored token. Both field constructors end in
 * TokenTransaction with TransactionType.CreditAuth. The class adds no state of its own, so
 * parcelling in both directions is done entirely by TokenTransaction.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.TokenTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class TokenAuthTransactionRequest extends TokenTransaction {
    /**
     * Declared here so that unparcelling yields this type rather than the parent's.
     */
    public static final Creator<TokenAuthTransactionRequest> CREATOR = new Creator<TokenAuthTransactionRequest>() {
        public TokenAuthTransactionRequest createFromParcel(Parcel in) {
            return new TokenAuthTransactionRequest(in);
        }

        public TokenAuthTransactionRequest[] newArray(int size) {
            return new TokenAuthTransactionRequest[size];
        }
    };

    /**
     * Everything is read by TokenTransaction; nothing follows the parent fields.
     */
    public TokenAuthTransactionRequest(Parcel in) {
        super(in);
    }

    public TokenAuthTransactionRequest(Amount amount,
                                       String tokenReferenceNumber,
                                       String tokenIdentifier,
                                       Boolean showNotesAndInvoiceOnReceipt) {
        // Passes null for products, ids, times, invoice number, client note, order number,
        // tokenize, email and notes. The receipt flag is forwarded unchanged, so it stays null if
        // the caller passes null.
        this(amount, tokenReferenceNumber, tokenIdentifier, null, null, null,
                null, null, null, null, null, null, showNotesAndInvoiceOnReceipt, null);
    }

    /**
     * Here clientNote is the ninth parameter and transactionNotes the last.
     * TokenSaleTransactionRequest puts these two in the opposite positions, so argument lists
     * cannot be copied between the two classes by position.
     */
    public TokenAuthTransactionRequest(Amount amount,
                                       String tokenReferenceNumber,
                                       String tokenIdentifier,
                                       List<Product> products,
                                       String clientTransactionId,
                                       String createdTime,
                                       String createdTimeZone,
                                       String invoiceNumber,
                                       String clientNote,
                                       String orderNumber,
                                       Boolean tokenize,
                                       String customerEmail,
                                       Boolean showNotesAndInvoiceOnReceipt,
                                       String transactionNotes) {
        // The type is always CreditAuth. The remaining values go to TokenTransaction in exactly
        // the order of this class's parameters.
        super(TransactionType.CreditAuth, amount, tokenReferenceNumber, tokenIdentifier, products,
                clientTransactionId, createdTime, createdTimeZone, invoiceNumber, clientNote, orderNumber,
                tokenize, customerEmail, showNotesAndInvoiceOnReceipt, transactionNotes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
