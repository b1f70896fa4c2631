/*
 * Models a credit authorization whose card details arrive as a Card object, layered on
 * TokenizableSaleTransactionRequest's amount, product, tokenization and receipt fields. Its shape
 * follows the keyed sale request, but the sixteen-argument constructor, the only one calling
 * super, tags the transaction as TransactionType.CreditAuth. Shorter constructors default optional
 * strings, products and token parameters to null, tokenizeCard to false, the format to
 * UCIFormat.Unknown and cardPresent to false. Parcelling writes the base fields, card, format name
 * and cardPresent, and the Parcel constructor must read them back in that exact order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class KeyedCreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {

    public final Card card;
    /**
     * Not final, unlike card and cardPresent, so it can be reassigned after construction; a null
     * value is parcelled as Unknown.
     */
    public UCIFormat uciFormat;
    /**
     * Boxed, so a caller can leave it null through the fifteen- or sixteen-argument constructor;
     * the parcel keeps that null.
     */
    public final Boolean cardPresent;

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final Boolean tokenizeCard) {
        // Ten nulls between amount and tokenizeCard select the thirteen-argument overload. For
        // example, (card, amount, false) ends with null products and identifiers, tokenizeCard
        // false, UCIFormat.Unknown, cardPresent false and null extra text.
        this(card, amount, null, null, null, null, null, null, null, null, null, null, tokenizeCard);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        // This overload already takes orderNumber; it passes null for the PO number, invoice
        // number and receipt flag.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, null, null, null);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, null);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, null);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber) {
        // tokenizeCard defaults to false here; a longer overload can still pass null because the
        // parameter is boxed.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, false);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard) {
        // A caller who does not choose a format gets UCIFormat.Unknown rather than null.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, UCIFormat.Unknown);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat) {
        // cardPresent defaults to false.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, uciFormat, false);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat, final Boolean cardPresent) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, uciFormat, cardPresent, null);
    }

    public KeyedCreditAuthTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat, final Boolean cardPresent, final String extraPONumberAndInvoiceNumberText) {
        // Every public constructor except the Parcel one ends here, so each such instance is
        // tagged TransactionType.CreditAuth.
        super(TransactionType.CreditAuth, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, extraPONumberAndInvoiceNumberText);

        this.card = card;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    public Card getCard() {
        return card;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Returns the boxed value; a caller that unboxes it must handle null.
     */
    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // The card follows the base fields and precedes the format, matching the Parcel
        // constructor's reads.
        dest.writeParcelable(this.card, flags);
        // A null format is written as Unknown's name, so UCIFormat.valueOf on the reading side
        // receives a valid string.
        dest.writeString(this.uciFormat == null ? UCIFormat.Unknown.name() : this.uciFormat.name());
        // writeValue lets a null cardPresent survive the round trip instead of turning into false.
        dest.writeValue(this.cardPresent);
    }

    public KeyedCreditAuthTransactionRequest(final Parcel in) {
        super(in);

        this.card = in.readParcelable(Card.class.getClassLoader());
        // Enum.valueOf throws IllegalArgumentException if the string matches no UCIFormat
        // constant.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        // The cast matches the Boolean or null written by writeValue.
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android recreates the request from a Parcel through this static field; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<KeyedCreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<KeyedCreditAuthTransactionRequest>() {
        @Override
        public KeyedCreditAuthTransactionRequest createFromParcel(final Parcel source) {
            return new KeyedCreditAuthTransactionRequest(source);
        }

        @Override
        public KeyedCreditAuthTransactionRequest[] newArray(final int size) {
            return new KeyedCreditAuthTransactionRequest[size];
        }
    };
}
