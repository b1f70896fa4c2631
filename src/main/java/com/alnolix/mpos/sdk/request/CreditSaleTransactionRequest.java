/*
 * Builds a credit sale request that adds a card and a UCI format to the tokenizable sale fields of
 * its superclass. Each shorter constructor adds one default and calls the next: null for the
 * client ID, reference, notes, show-notes flag, token parameters and receipt, Boolean.FALSE for
 * the AVS flag, UCIFormat.Unknown for the format, and null for the merchant reference. No
 * constructor takes a card; it is set afterwards through setCard, or read from a Parcel. Parcel
 * order is the superclass part, then the card, then the format name.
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

public class CreditSaleTransactionRequest extends TokenizableSaleTransactionRequest {
    /**
     * No constructor sets this field, so it stays null until setCard is called or the Parcel
     * constructor fills it.
     */
    public Card card;
    /**
     * Public and mutable; a null value is stored in a Parcel as Unknown.
     */
    public UCIFormat uciFormat;

    /**
     * Compact form that takes the AVS flag directly. Every other optional value is null, the
     * format is Unknown, and the merchant reference is null.
     */
    public CreditSaleTransactionRequest(Amount amount, Boolean ignoreAVSResult) {
        this(amount, (List)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (Boolean)null, (TokenRequestParameters)null, (String)null, ignoreAVSResult);
    }

    /**
     * The client transaction ID is left null; the other defaults come from the rest of the chain.
     */
    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        this(amount, products, (String)null, gpsLatitude, gpsLongitude, transactionNotes);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes) {
        // Reference number, notes and the show-notes flag all become null; the flag is a boxed
        // Boolean in this class, so null is allowed.
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, (String)null, (String)null, (Boolean)null);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, (TokenRequestParameters)null);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters) {
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, (String)null);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String receiptNumber) {
        // When the caller leaves out the AVS flag, it becomes Boolean.FALSE rather than null.
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, receiptNumber, Boolean.FALSE);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String receiptNumber, Boolean ignoreAVSResult) {
        // The format defaults to Unknown, the same value writeToParcel uses for a null format.
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, receiptNumber, ignoreAVSResult, UCIFormat.Unknown);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String receiptNumber, Boolean ignoreAVSResult, UCIFormat uciFormat) {
        this(amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, receiptNumber, ignoreAVSResult, uciFormat, (String) null);
    }

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, String notes, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String receiptNumber, Boolean ignoreAVSResult, UCIFormat uciFormat, String merchantReference) {
        // The type is set to CreditSale for every constructor path; the card is not passed to the
        // superclass and is left null.
        super(TransactionType.CreditSale, amount, products, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, notes, showNotesAndInvoiceOnReceipt, tokenRequestParameters, receiptNumber, ignoreAVSResult, merchantReference);
        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return this.card;
    }

    public UCIFormat getUCIFormat() {
        return this.uciFormat;
    }

    /**
     * Reads in writeToParcel's order: the superclass part, then the card, then the format name.
     */
    public CreditSaleTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
        // A card that was null when written comes back as null, because writeParcelable and
        // readParcelable handle a null object.
        this.card = (Card)a_kBuffer.readParcelable(Card.class.getClassLoader());
        // valueOf throws for a name that is not a UCIFormat constant; writeToParcel never writes
        // null here.
        this.uciFormat = UCIFormat.valueOf(a_kBuffer.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The only way to attach a card after construction; the value is stored as given, and null is
     * allowed.
     */
    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
        // Written even when null, so that the Parcel positions that follow stay aligned for the
        // reader.
        a_kBuffer.writeParcelable(this.card, a_nParcelableFlags);
        // A null format is written as Unknown's name, so it comes back as Unknown.
        a_kBuffer.writeString(this.uciFormat != null ? this.uciFormat.name() : UCIFormat.Unknown.name());
    }

    /**
     * Android uses this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleTransactionRequest>() {
        @Override
        public CreditSaleTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditSaleTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditSaleTransactionRequest[] newArray(int size) {
            return new CreditSaleTransactionRequest[size];
        }
    };

}
