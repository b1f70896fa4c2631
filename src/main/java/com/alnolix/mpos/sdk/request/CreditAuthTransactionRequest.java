/*
 * Builds a credit authorization request, typed CreditAuth, on top of the tokenizable sale request,
 * adding an optional Card and a UCI format. The constructors form a chain that adds one trailing
 * argument at a time, each passing a default for the next, until the last calls the superclass
 * with fourteen values. Only the parcel constructor sets the card; otherwise callers attach it
 * with setCard. Parceling writes the superclass fields, then the card, then the format name, and
 * the parcel constructor reads them back in that order.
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

public class CreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {

    public static final Parcelable.Creator<CreditAuthTransactionRequest> CREATOR
            = new Parcelable.Creator<CreditAuthTransactionRequest>() {
        public CreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new CreditAuthTransactionRequest(in);
        }

        public CreditAuthTransactionRequest[] newArray(int size) {
            return new CreditAuthTransactionRequest[size];
        }
    };

    /**
     * Public and mutable; stays null until setCard is called or a parcel supplies a card.
     */
    public Card card;
    public UCIFormat uciFormat;

    public CreditAuthTransactionRequest(Parcel in) {
        super(in);
        // Passes Card's class loader so the parcelable class can be resolved when reading.
        this.card = in.readParcelable(Card.class.getClassLoader());
        // valueOf throws on a null or unknown name. Parcels written by writeToParcel always carry
        // a constant name, because it substitutes Unknown for null.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    public CreditAuthTransactionRequest(Amount amount, Boolean skipReceipt) {
        // The ten nulls fill products, client transaction id, created time, both coordinates,
        // notes, order number, show-notes flag, token parameters and customer PO number. Further
        // down, the chain adds a null UCI format and a null tax ID.
        this(amount, null, null, null, null, null, null, null, null, null, null, skipReceipt);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String createdTime, String gpsLatitude, String gpsLongitude) {
        this(amount, products, null, createdTime, gpsLatitude, gpsLongitude);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude) {
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, null, null, null);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, null);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters) {
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, null);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String customerPONumber) {
        // Sets skipReceipt to false rather than null.
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, customerPONumber, false);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String customerPONumber, Boolean skipReceipt) {
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, customerPONumber, skipReceipt, null);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String customerPONumber, Boolean skipReceipt, UCIFormat uciFormat) {
        // Passes a null format, not Unknown. getUCIFormat therefore returns null on a request
        // built this way, but Unknown after the request is written to a parcel and read back.
        this(amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, customerPONumber, skipReceipt, uciFormat, null);
    }

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String notes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters, String customerPONumber, Boolean skipReceipt, UCIFormat uciFormat, String taxIDNumber) {
        // tokenRequestParameters is passed before customerPONumber, and taxIDNumber takes the last
        // position.
        super(TransactionType.CreditAuth, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, notes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, customerPONumber, skipReceipt, taxIDNumber);

        this.uciFormat = uciFormat;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields and before the format name, which is where the
        // parcel constructor reads it.
        dest.writeParcelable(card, flags);
        UCIFormat format = this.uciFormat;
        if (format == null) {
            format = UCIFormat.Unknown;
        }
        dest.writeString(format.name());
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

}
