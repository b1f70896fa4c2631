/*
 * Builds and parcels a sale request of type Sale that adds a card and a UCI format to the
 * tokenizable sale fields kept by the parent. Each constructor fills in defaults and forwards to
 * the next longer one, ending in the fourteen-argument constructor that calls the parent. No
 * constructor sets the card, which stays null until setCard is called. writeToParcel writes the
 * parent's fields, then the card, then the format name, and the Parcel constructor reads them in
 * the same order.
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

public class SaleTransactionRequest extends TokenizableSaleTransactionRequest {
    /**
     * Public and mutable; only setCard, a direct assignment or the Parcel constructor sets it,
     * never the value constructors.
     */
    public Card card;
    /**
     * Public and not final, so it can be reassigned to null before parceling; writeToParcel
     * handles that case.
     */
    public UCIFormat uciFormat;

    /**
     * super(in) must read the parent's fields first, so that the card and format reads below match
     * the order in writeToParcel.
     */
    public SaleTransactionRequest(Parcel in) {
        super(in);
        // readParcelable gives back null when a null card was written, as happens when setCard was
        // never called.
        card = in.readParcelable(Card.class.getClassLoader());
        // valueOf throws IllegalArgumentException on a name that is not a UCIFormat constant;
        // writeToParcel only writes constant names.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Everything except amount and invoiceUnique is null, and the chain then sets uciFormat to
     * Unknown and extraField to null.
     */
    public SaleTransactionRequest(Amount amount, Boolean invoiceUnique) {
        this(amount, null, null, null, null, null, null, null, null, null, null, invoiceUnique);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String name, String number, String comment) {
        this(amount, products, null, name, number, comment);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment) {
        this(amount, products, customerId, name, number, comment, null, null, null);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, null);
    }


    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, TokenRequestParameters tokenRequestParameters) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequestParameters, null);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, TokenRequestParameters tokenRequestParameters, String locationId) {
        // invoiceUnique defaults to Boolean.FALSE when it is not given.
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequestParameters, locationId, Boolean.FALSE);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, TokenRequestParameters tokenRequestParameters, String locationId, Boolean invoiceUnique) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequestParameters, locationId, invoiceUnique, UCIFormat.Unknown);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, TokenRequestParameters tokenRequestParameters, String locationId, Boolean invoiceUnique, UCIFormat uciFormat) {
        this(amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequestParameters, locationId, invoiceUnique, uciFormat, null);
    }

    public SaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, TokenRequestParameters tokenRequestParameters, String locationId, Boolean invoiceUnique, UCIFormat uciFormat, String extraField) {
        // The transaction type is fixed to Sale here, and the card is not part of this call.
        super(TransactionType.Sale, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, tokenRequestParameters, locationId, invoiceUnique, extraField);
        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(card, flags);
        // A null format is written as Unknown, so a round trip turns a null uciFormat into
        // Unknown.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    }

    /**
     * Android rebuilds instances through this field by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<SaleTransactionRequest> CREATOR = new Parcelable.Creator<SaleTransactionRequest>() {
        @Override
        public SaleTransactionRequest createFromParcel(Parcel in) {

            return new SaleTransactionRequest(in);
        }

        @Override
        public SaleTransactionRequest[] newArray(int size) {

            return new SaleTransactionRequest[size];
        }
    };
}
