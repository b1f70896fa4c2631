/*
 * Requests token enrollment of a card whose details are keyed on the card reader, so no Card
 * object is carried. Instead it holds the token request parameters, flags asking for CVV and AVS
 * data, a UCI format and a card-present flag. The single public constructor passes
 * TokenEnrollment, the client id, the GPS position and receipt notes to the parent. After the
 * parent's data, parcel reading and writing must keep one order: token parameters, CVV flag, AVS
 * flag, format name, card-present flag.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class KeyedTokenEnrollmentWithCardReaderTransactionRequest extends BaseTransaction {
    public static final Creator<KeyedTokenEnrollmentWithCardReaderTransactionRequest> CREATOR = new Creator<KeyedTokenEnrollmentWithCardReaderTransactionRequest>() {
        @Override
        public KeyedTokenEnrollmentWithCardReaderTransactionRequest createFromParcel(Parcel in) {
            return new KeyedTokenEnrollmentWithCardReaderTransactionRequest(in);
        }

        @Override
        public KeyedTokenEnrollmentWithCardReaderTransactionRequest[] newArray(int size) {
            return new KeyedTokenEnrollmentWithCardReaderTransactionRequest[size];
        }
    };
    /**
     * The only non-final field, so the token parameters can be replaced after construction and
     * before parceling.
     */
    public TokenRequestParameters tokenRequestParameters;
    public final Boolean cardCVVRequested;
    public final Boolean cardAVSRequested;
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    /**
     * super(in) must run first so that the parent's fields are consumed before this class's reads
     * begin.
     */
    public KeyedTokenEnrollmentWithCardReaderTransactionRequest(Parcel in) {
        super(in);

        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        // CVV is read before AVS to match writeToParcel, although the constructor takes AVS first.
        cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // valueOf gets a valid name because the writer substitutes Unknown for null.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Creates a KeyedTokenEnrollmentWithCardReaderTransactionRequest object.
     */
    public KeyedTokenEnrollmentWithCardReaderTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                                String clientTransactionId, String gpsLatitudeAtStart,
                                                                String gpsLongitudeAtStart, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat,
                                                                Boolean cardPresent, String receiptNotes) {
        // This constructor fixes the type to TokenEnrollment and passes four parent arguments as
        // null, as the keyed enrollment request does. The token parameters stay in this class.
        super(TransactionType.TokenEnrollment, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, null, null, null, null,
                receiptNotes);
        // Assignment order here is free. Only the parcel order in the parcel constructor and
        // writeToParcel must match.
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
        this.cardAVSRequested = cardAVSRequested;
        this.cardCVVRequested = cardCVVRequested;
        this.cardPresent = cardPresent;
    }

    /**
     * Gets the token request parameters being used to enroll the card.
     */
    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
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
    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(tokenRequestParameters, flags);
        // writeValue is used for the flags so that a null flag stays distinct from false after
        // reading.
        dest.writeValue(cardCVVRequested);
        dest.writeValue(cardAVSRequested);
        // A null format is written as Unknown, so a round trip never yields a null format.
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
        dest.writeValue(cardPresent);
    }
}
