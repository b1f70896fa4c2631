/*
 * Models a credit sale whose card details are passed in as a Card object, on top of the amount,
 * product, tokenization and receipt fields kept by TokenizableSaleTransactionRequest. The
 * constructors form a chain of growing argument lists, each filling the next missing argument with
 * a default. Only the sixteen-argument one calls super with TransactionType.CreditSale and stores
 * card, uciFormat and cardPresent. The defaults are null for optional strings, products and token
 * parameters, false for tokenizeCard, UCIFormat.Unknown for the format and false for cardPresent.
 * Parcelling writes the base fields, card, format name and cardPresent, and the Parcel constructor
 * reads them back in that exact order.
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

public class KeyedCardSaleTransactionRequest extends TokenizableSaleTransactionRequest {

    public final Card card;
    public final UCIFormat uciFormat;
    /**
     * Boxed, so it can hold null when a caller passes null to the fifteen- or sixteen-argument
     * constructor; writeValue and readValue carry that null through a parcel.
     */
    public final Boolean cardPresent;

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final Boolean tokenizeCard) {
        // Jumps straight to the thirteen-argument overload with ten nulls between amount and
        // tokenizeCard. For example, new KeyedCardSaleTransactionRequest(card, amount, true) ends
        // with null products and identifiers, tokenizeCard true, UCIFormat.Unknown, cardPresent
        // false and null extra text.
        this(card, amount, null, null, null, null, null, null, null, null, null, null, tokenizeCard);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        // Inserts a null orderNumber and forwards to the seven-argument overload.
        this(card, amount, products, null, clientTransactionID, APIKey, timeOfTransaction);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, null, null, null);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, null);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, null);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber) {
        // tokenizeCard defaults to false here; since the parameter is a boxed Boolean, a caller
        // using a longer overload can still pass null.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, false);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard) {
        // A caller who does not choose a format gets UCIFormat.Unknown rather than null.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, UCIFormat.Unknown);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat) {
        // cardPresent defaults to false unless the caller uses a longer overload.
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, uciFormat, false);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat, final Boolean cardPresent) {
        this(card, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, uciFormat, cardPresent, null);
    }

    public KeyedCardSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, UCIFormat uciFormat, final Boolean cardPresent, final String extraPONumberAndInvoiceNumberText) {
        // Every public constructor except the Parcel one ends here, so each such instance is
        // tagged TransactionType.CreditSale; the Parcel constructor instead restores the type
        // through super(in).
        super(TransactionType.CreditSale, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, extraPONumberAndInvoiceNumberText);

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
     * Returns the boxed value, so a caller that unboxes it must handle null.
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
        // Written after the base fields and before the format, matching the read order in the
        // Parcel constructor.
        dest.writeParcelable(this.card, flags);
        // A null format is written as Unknown's name, so the reader never hands null to
        // UCIFormat.valueOf.
        dest.writeString(this.uciFormat == null ? UCIFormat.Unknown.name() : this.uciFormat.name());
        // writeValue is used so that a null Boolean stays distinct from false after the round
        // trip.
        dest.writeValue(this.cardPresent);
    }

    public KeyedCardSaleTransactionRequest(final Parcel in) {
        super(in);

        this.card = in.readParcelable(Card.class.getClassLoader());
        // Enum.valueOf throws IllegalArgumentException if the string matches no UCIFormat
        // constant.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        // readValue returns Object; the cast matches the Boolean or null written by writeValue.
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android recreates the request from a Parcel through this static field; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<KeyedCardSaleTransactionRequest> CREATOR = new Parcelable.Creator<KeyedCardSaleTransactionRequest>() {
        @Override
        public KeyedCardSaleTransactionRequest createFromParcel(final Parcel source) {
            return new KeyedCardSaleTransactionRequest(source);
        }

        @Override
        public KeyedCardSaleTransactionRequest[] newArray(final int size) {
            return new KeyedCardSaleTransactionRequest[size];
        }
    };
}
