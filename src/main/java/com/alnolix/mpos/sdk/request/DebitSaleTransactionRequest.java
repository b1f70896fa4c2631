/*
 * Builds a debit sale request that carries an amount and a product list and can be parcelled
 * across Android component boundaries. Every public constructor except the Parcel one ends in the
 * thirteen-argument one, which passes TransactionType.DebitSale and the shared fields to
 * ProductTransaction and keeps only uciFormat here. The card is not a constructor argument: it
 * stays null until setCard is called, and whatever it holds when writeToParcel runs is what the
 * receiver gets. Data is written and read in the same order: base fields, then the card, then the
 * format name.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class DebitSaleTransactionRequest extends ProductTransaction {

    /**
     * Public and mutable; only setCard or direct assignment fills it, since no constructor does.
     */
    public Card card;
    public UCIFormat uciFormat;

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        // Omitting orderNumber passes null for it; the chain then supplies null PO number, invoice
        // number, receipt flag and reference number, tokenizeCard false, UCIFormat.Unknown and
        // null extra text, in that order.
        this(amount, products, null, clientTransactionID, APIKey, timeOfTransaction);
    }

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, null, null, null);
    }

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, null);
    }

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String referenceNumber) {
        // tokenizeCard is a primitive boolean in this class, so the default is false and a null
        // cannot be passed through this chain.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, referenceNumber, false);
    }

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String referenceNumber, final boolean tokenizeCard) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, referenceNumber, tokenizeCard, UCIFormat.Unknown);
    }

    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String referenceNumber, final boolean tokenizeCard, UCIFormat uciFormat) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, referenceNumber, tokenizeCard, uciFormat, null);
    }

    /**
     * Only this constructor reaches super, and it never assigns card, so a request built through
     * any of these overloads starts with a null card.
     */
    public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String referenceNumber, final boolean tokenizeCard, UCIFormat uciFormat, final String extraPONumberAndInvoiceNumberText) {
        super(TransactionType.DebitSale, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, referenceNumber, tokenizeCard, extraPONumberAndInvoiceNumberText);
        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return card;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Must run before the request is parcelled if the card is to reach the other side, because
     * writeToParcel copies the field as it stands at that moment.
     */
    public void setCard(final Card card) {
        this.card = card;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // The card sits between the base fields and the format name, mirroring the reads in the
        // Parcel constructor; the copy is rebuilt there with Card's class loader.
        dest.writeParcelable(this.card, flags);
        // Null is written as Unknown's name so that UCIFormat.valueOf in the Parcel constructor
        // gets a valid string instead of null.
        dest.writeString(this.uciFormat == null ? UCIFormat.Unknown.name() : this.uciFormat.name());
    }

    public DebitSaleTransactionRequest(final Parcel in) {
        super(in);

        this.card = in.readParcelable(Card.class.getClassLoader());
        // Enum.valueOf throws IllegalArgumentException for a string that names no UCIFormat
        // constant.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Android uses this static field to recreate the request from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<DebitSaleTransactionRequest> CREATOR = new Parcelable.Creator<DebitSaleTransactionRequest>() {
        @Override
        public DebitSaleTransactionRequest createFromParcel(final Parcel source) {
            return new DebitSaleTransactionRequest(source);
        }

        @Override
        public DebitSaleTransactionRequest[] newArray(final int size) {
            return new DebitSaleTransactionRequest[size];
        }
    };
}
