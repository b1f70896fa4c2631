/*
 * Requests enrollment of a keyed card into a token. On top of the base transaction fields, it
 * carries the Card, the token request parameters and a UCI format. Three public constructors chain
 * from shortest to longest: the first supplies Unknown as the format, the second a null receipt
 * note, and the last calls the parent with type TokenEnrollment. After the parent's data, the
 * parcel constructor reads card, token parameters and format name, in the same order writeToParcel
 * writes them.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class KeyedTokenEnrollmentTransactionRequest extends BaseTransaction {
    public static final Creator<KeyedTokenEnrollmentTransactionRequest> CREATOR = new Creator<KeyedTokenEnrollmentTransactionRequest>() {
        @Override
        public KeyedTokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new KeyedTokenEnrollmentTransactionRequest(in);
        }

        @Override
        public KeyedTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new KeyedTokenEnrollmentTransactionRequest[size];
        }
    };
    /**
     * All three fields are public and non-final, so callers can change them before the request is
     * parceled.
     */
    public TokenRequestParameters tokenRequestParameters;
    public Card card;
    public UCIFormat uciFormat;

    /**
     * super(in) must run first so that the parent consumes its own fields before the card is read.
     */
    public KeyedTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);

        // The card comes before the token parameters, mirroring writeToParcel. Swapping either
        // side would hand each readParcelable the wrong object.
        card = in.readParcelable(Card.class.getClassLoader());
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        // The stream never holds null here, because writeToParcel writes Unknown for a null
        // format.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Creates a KeyedTokenEnrollmentTransactionRequest object.
     */
    public KeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, Card card,
                                                  String clientTransactionId, String gpsLatitudeAtStart, String gpsLongitudeAtStart) {
        // Defaults the UCI format to Unknown.
        this(tokenRequestParameters, card, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, UCIFormat.Unknown);
    }

    /**
     * Creates a KeyedTokenEnrollmentTransactionRequest object.
     */
    public KeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, Card card,
                                                  String clientTransactionId, String gpsLatitudeAtStart,
                                                  String gpsLongitudeAtStart, UCIFormat uciFormat) {
        // Defaults receipt notes to null.
        this(tokenRequestParameters, card, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, uciFormat, null);
    }

    /**
     * Creates a KeyedTokenEnrollmentTransactionRequest object.
     */
    public KeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, Card card,
                                                  String clientTransactionId, String gpsLatitudeAtStart,
                                                  String gpsLongitudeAtStart, UCIFormat uciFormat, String receiptNotes) {
        // Four parent arguments are passed as null. The card and token parameters are not
        // forwarded but kept in this class.
        super(TransactionType.TokenEnrollment, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, null, null, null, null, receiptNotes);
        this.card = card;
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
    }

    /**
     * Returns the card object being enrolled.
     */
    public Card getCard() {
        return card;
    }

    /**
     * Gets the token request parameters being used to enroll the card.
     */
    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    /**
     * Gets the formatting for the UCI string. Default: <code>{@link com.alnolix.mpos.sdk.constants.UCIFormat#Unknown}</code>
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data first, matching the super(in) call at the start of the parcel constructor.
        super.writeToParcel(dest, flags);

        // Passing flags on lets the nested parcelables see the same write flags.
        dest.writeParcelable(card, flags);
        dest.writeParcelable(tokenRequestParameters, flags);
        // A null format becomes Unknown, so the reader's valueOf gets a valid name.
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
    }
}
