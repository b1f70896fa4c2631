/*
 * Describes a keyed credit refund whose card details come from the card reader. Beyond the
 * tokenizable refund fields, it carries the refund amount, a UCI format and a card-present flag.
 * Its single public constructor sets the type to CreditRefund and forwards the shared fields,
 * including token request parameters, to the parent. After the parent's data, parcel reading and
 * writing follow one order: amount, format name, card-present flag.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class KeyedCreditRefundTransactionWithCardReaderRequest extends TokenizableRefundTransactionRequest {
    /**
     * The parent is given no amount, so this class alone holds it.
     */
    public final Amount amount;
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    public static final Creator<KeyedCreditRefundTransactionWithCardReaderRequest> CREATOR = new Creator<KeyedCreditRefundTransactionWithCardReaderRequest>() {
        @Override
        public KeyedCreditRefundTransactionWithCardReaderRequest createFromParcel(Parcel in) {
            return new KeyedCreditRefundTransactionWithCardReaderRequest(in);
        }

        @Override
        public KeyedCreditRefundTransactionWithCardReaderRequest[] newArray(int size) {
            return new KeyedCreditRefundTransactionWithCardReaderRequest[size];
        }
    };

    public KeyedCreditRefundTransactionWithCardReaderRequest(Parcel in) {
        super(in);

        // The amount is read before the format string, as written. A null amount round-trips as
        // null.
        amount = in.readParcelable(Amount.class.getClassLoader());
        // writeToParcel never writes null here, so valueOf always receives a constant name.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Creates a {@link com.alnolix.mpos.sdk.request.KeyedCreditRefundTransactionWithCardReaderRequest} object.
     */
    public KeyedCreditRefundTransactionWithCardReaderRequest(Amount amount, String clientTransactionId,
                                                             String gpsLatitudeAtStart, String gpsLongitudeAtStart,
                                                             String createdTime, String transactionNotes, Boolean showNotesAndInvoiceOnReceipt,
                                                             String transactionGroupId, TokenRequestParameters tokenRequestParameters,
                                                             UCIFormat uciFormat, Boolean cardPresent, String receiptNotes) {
        // The type is fixed to CreditRefund. No invoice number is forwarded, since this
        // constructor takes none.
        super(TransactionType.CreditRefund, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, createdTime,
                transactionNotes, showNotesAndInvoiceOnReceipt, transactionGroupId, tokenRequestParameters, receiptNotes);
        this.amount = amount;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * Returns the transaction's amount.
     */
    public Amount getAmount() {
        return this.amount;
    }

    /**
     * Gets the formatting for the UCI string.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Returns whether the card is present or not.
     */
    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data goes first, matching super(in) in the parcel constructor.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(amount, flags);
        // A null format is written as Unknown, so getUCIFormat returns Unknown after a parcel
        // round trip.
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
        dest.writeValue(cardPresent);
    }
}
