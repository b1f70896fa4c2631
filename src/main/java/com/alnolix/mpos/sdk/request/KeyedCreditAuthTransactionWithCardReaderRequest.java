/*
 * Carries the parameters of a keyed credit authorization whose card data is entered on the card
 * reader rather than supplied in the request, and moves them across Android Parcel boundaries. The
 * public constructor fixes the transaction type to CreditAuth and hands the shared sale fields to
 * the parent. The parcel constructor and writeToParcel must handle the four extra fields in one
 * order, right after the parent's data. A null UCI format is written as Unknown, so it reads back
 * as Unknown after a round trip.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * KeyedCreditAuthTransactionWithCardReaderRequest is used to request a keyed Credit Auth transaction from the mPOS SDK without specifying the card information in the request.
 */
public class KeyedCreditAuthTransactionWithCardReaderRequest extends TokenizableSaleTransactionRequest {
    /**
     * Android uses this to rebuild instances: createFromParcel delegates to the parcel
     * constructor, and newArray allocates an empty typed array.
     */
    public static final Creator<KeyedCreditAuthTransactionWithCardReaderRequest> CREATOR = new Creator<KeyedCreditAuthTransactionWithCardReaderRequest>() {
        @Override
        public KeyedCreditAuthTransactionWithCardReaderRequest createFromParcel(Parcel in) {
            return new KeyedCreditAuthTransactionWithCardReaderRequest(in);
        }

        @Override
        public KeyedCreditAuthTransactionWithCardReaderRequest[] newArray(int size) {
            return new KeyedCreditAuthTransactionWithCardReaderRequest[size];
        }
    };
    public final Boolean cardCVVRequested;
    public final Boolean cardAVSRequested;
    public final UCIFormat uciFormat;	
    public final Boolean cardPresent;

    public KeyedCreditAuthTransactionWithCardReaderRequest(Parcel in) {
        super(in);

        // Must mirror writeToParcel: CVV flag, AVS flag, format name, card-present flag. readValue
        // returns null when writeValue wrote null, so an unset flag stays unset instead of
        // becoming false.
        cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // valueOf needs an exact constant name, and writeToParcel always writes one because it
        // substitutes Unknown for null.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The AVS flag comes before the CVV flag in this parameter list, the reverse of the field and
     * parcel order, so positional callers must keep the two apart.
     */
    public KeyedCreditAuthTransactionWithCardReaderRequest(Amount transactionAmount, List<Product> products,
            String clientTransactionId, String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
            String transactionNotes, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters,
            String transactionGroupId, Boolean isRecurrentBillTransaction, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat, Boolean cardPresent,
            String receiptNotes) {
        // This constructor fixes the type to CreditAuth and forwards every other shared field to
        // the parent unchanged.
        super(TransactionType.CreditAuth, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, transactionGroupId,
                isRecurrentBillTransaction, receiptNotes);

        this.cardCVVRequested = cardCVVRequested;
        this.cardAVSRequested = cardAVSRequested;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Indicates if the card's CVV code is requested.
     */
    public Boolean isCardCVVRequested() {
        return cardCVVRequested;
    }
    
    /**
     * Indicates if the card's AVS data is requested.
     */
    public Boolean isCardAVSRequested() {
        return cardAVSRequested;
    }
    
    /**
     * Gets the formatting for the UCI string.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Used to check if the transaction should be marked as card present.
     */	
    public Boolean isCardPresent() { return cardPresent; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data goes first so that the parcel constructor, which calls super(in) before its
        // own reads, finds the extra fields at matching positions.
        super.writeToParcel(dest, flags);

        dest.writeValue(cardCVVRequested);
        dest.writeValue(cardAVSRequested);
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
        dest.writeValue(cardPresent);
    }
}
