/*
 * Builds a credit sale charged to a stored token. Three field constructors chain together. The
 * four-argument form passes null for everything optional, and the thirteen-argument form adds a
 * null clientNote. The fourteen-argument form hands all values to TokenTransaction with
 * TransactionType.CreditSale. The class adds no fields, so its Parcel constructor and
 * writeToParcel only delegate; the CREATOR exists so that unparcelling yields this type.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.TokenTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class TokenSaleTransactionRequest extends TokenTransaction {
    /**
     * Unparcelling finds this field by name and rebuilds the object through the Parcel
     * constructor.
     */
    public static final Creator<TokenSaleTransactionRequest> CREATOR = new Creator<TokenSaleTransactionRequest>() {
        public TokenSaleTransactionRequest createFromParcel(Parcel in) {
            return new TokenSaleTransactionRequest(in);
        }

        public TokenSaleTransactionRequest[] newArray(int size) {
            return new TokenSaleTransactionRequest[size];
        }
    };

    public TokenSaleTransactionRequest(Parcel in) {
        super(in);
    }

    public TokenSaleTransactionRequest(Amount amount,
                                       String tokenReferenceNumber,
                                       String tokenIdentifier,
                                       Boolean showNotesAndInvoiceOnReceipt) {
        // Passes null for products, client transaction id, created time and zone, invoice number,
        // notes, order number, tokenize and email. The receipt flag is forwarded unchanged.
        this(amount, tokenReferenceNumber, tokenIdentifier, null, null, null, null,
                null, null, null, null, null, showNotesAndInvoiceOnReceipt);
    }

    /**
     * Same as the full form, with clientNote set to null.
     */
    public TokenSaleTransactionRequest(Amount amount,
                                       String tokenReferenceNumber,
                                       String tokenIdentifier,
                                       List<Product> products,
                                       String clientTransactionId,
                                       String createdTime,
                                       String createdTimeZone,
                                       String invoiceNumber,
                                       String transactionNotes,
                                       String orderNumber,
                                       Boolean tokenize,
                                       String customerEmail,
                                       Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, tokenReferenceNumber, tokenIdentifier, products, clientTransactionId, createdTime,
                createdTimeZone, invoiceNumber, transactionNotes, orderNumber, tokenize, customerEmail,
                showNotesAndInvoiceOnReceipt, null);
    }

    /**
     * Here transactionNotes is the ninth parameter and clientNote the last.
     * TokenAuthTransactionRequest takes those two in the opposite positions.
     */
    public TokenSaleTransactionRequest(Amount amount,
                                       String tokenReferenceNumber,
                                       String tokenIdentifier,
                                       List<Product> products,
                                       String clientTransactionId,
                                       String createdTime,
                                       String createdTimeZone,
                                       String invoiceNumber,
                                       String transactionNotes,
                                       String orderNumber,
                                       Boolean tokenize,
                                       String customerEmail,
                                       Boolean showNotesAndInvoiceOnReceipt,
                                       String clientNote) {
        // The type is always CreditSale, and the arguments go to TokenTransaction in exactly this
        // order.
        super(TransactionType.CreditSale, amount, tokenReferenceNumber, tokenIdentifier, products,
                clientTransactionId, createdTime, createdTimeZone, invoiceNumber, transactionNotes, orderNumber,
                tokenize, customerEmail, showNotesAndInvoiceOnReceipt, clientNote);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the parent's fields, since this class has no state of its own.
        super.writeToParcel(dest, flags);
    }
}
