/*
 * Abstract base for sale requests built on ProductTransaction that can also carry
 * TokenRequestParameters. Both field constructors forward the caller's transaction type and sale
 * data to ProductTransaction and store the token parameters in this class. They differ only in the
 * last ProductTransaction argument: null in one, the caller's Locale in the other. Parcelling
 * appends the token parameters after the ProductTransaction fields, and subclasses provide the
 * CREATOR and add their own fields after this one.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;
import java.util.Locale;

public abstract class TokenizableSaleTransactionRequest extends ProductTransaction {
    /**
     * Held here rather than in ProductTransaction. The field and getTokenRequestParameters give
     * the same reference, and either may be null.
     */
    public TokenRequestParameters tokenRequestParameters;

    /**
     * super(in) must consume the ProductTransaction fields first. The token parameters are then
     * read with their own class loader, and a written null reads back as null.
     */
    public TokenizableSaleTransactionRequest(Parcel in) {
        super(in);
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    /**
     * tokenRequestParameters sits between tokenize and orderNumber in this parameter list, but it
     * is taken out before the super call; every other argument keeps its relative order.
     */
    public TokenizableSaleTransactionRequest(TransactionType transactionType,
                                             Amount amount,
                                             List<Product> products,
                                             String clientTransactionId,
                                             String createdTime,
                                             String createdTimeZone,
                                             String invoiceNumber,
                                             String transactionNotes,
                                             String customerEmail,
                                             Boolean tokenize,
                                             TokenRequestParameters tokenRequestParameters,
                                             String orderNumber,
                                             Boolean showNotesAndInvoiceOnReceipt,
                                             String clientNote) {
        // Passes null as the final argument, where the other constructor passes a Locale.
        super(transactionType, amount, products, clientTransactionId, createdTime, createdTimeZone,
                invoiceNumber, transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt, clientNote, null);
        this.tokenRequestParameters = tokenRequestParameters;

    }
    public TokenizableSaleTransactionRequest(TransactionType transactionType,
                                             Amount amount,
                                             List<Product> products,
                                             String clientTransactionId,
                                             String createdTime,
                                             String createdTimeZone,
                                             String invoiceNumber,
                                             String transactionNotes,
                                             String customerEmail,
                                             Boolean tokenize,
                                             TokenRequestParameters tokenRequestParameters,
                                             String orderNumber,
                                             Boolean showNotesAndInvoiceOnReceipt,
                                             String clientNote,
                                             Locale locale) {
        // Identical to the constructor above, except that the caller's locale is forwarded to
        // ProductTransaction.
        super(transactionType, amount, products, clientTransactionId, createdTime, createdTimeZone,
                invoiceNumber, transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt, clientNote, locale);
        this.tokenRequestParameters = tokenRequestParameters;

    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored reference itself, not a copy made here.
     */
    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the ProductTransaction fields; a subclass must write its own values after
        // this call.
        dest.writeParcelable(tokenRequestParameters, flags);
    }
}
