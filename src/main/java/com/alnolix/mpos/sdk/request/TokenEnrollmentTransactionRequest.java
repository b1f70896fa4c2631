/*
 * Builds a token-enrollment request. The constructors chain to the six-argument one, which sets
 * TransactionType.TokenEnrollment on BaseTransaction and keeps the token parameters and UCI format
 * in this class. Parcelling writes the base fields, then the token parameters as a nested
 * Parcelable, then the format name. The Parcel constructor reads them back in that order, and
 * subclasses append their own fields after these.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class TokenEnrollmentTransactionRequest extends BaseTransaction {
    public static final Creator<TokenEnrollmentTransactionRequest> CREATOR = new Creator<TokenEnrollmentTransactionRequest>() {
        public TokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new TokenEnrollmentTransactionRequest(in);
        }

        public TokenEnrollmentTransactionRequest[] newArray(int size) {
            return new TokenEnrollmentTransactionRequest[size];
        }
    };

    /**
     * Both fields are public and not final, so they can be reassigned after construction; the
     * getters return whatever is currently stored.
     */
    public TokenRequestParameters tokenRequestParameters;
    public UCIFormat uciFormat;

    /**
     * readParcelable uses the class loader of TokenRequestParameters to locate its CREATOR. A null
     * written by writeParcelable reads back as null.
     */
    public TokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        // writeToParcel maps a null format to Unknown, so valueOf always receives a constant name
        // when the data was written by this class.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                             String clientTransactionId,
                                             String createdTime,
                                             String createdTimeZone) {
        // Defaults the format to UCIFormat.Unknown.
        this(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, UCIFormat.Unknown);
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                             String clientTransactionId,
                                             String createdTime,
                                             String createdTimeZone,
                                             UCIFormat uciFormat) {
        // Passes null transaction notes.
        this(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, uciFormat, null);
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                             String clientTransactionId,
                                             String createdTime,
                                             String createdTimeZone,
                                             UCIFormat uciFormat,
                                             String transactionNotes) {

        // Of the optional base values, only transactionNotes is forwarded; the other four base
        // arguments are null.
        super(TransactionType.TokenEnrollment, clientTransactionId, createdTime, createdTimeZone, null,
                null, null, null, transactionNotes);
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    /**
     * Returns null only if the request was constructed with a null format; after a parcel round
     * trip the value is Unknown.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The nested object is written with the same flags, so it is flattened in the caller's
        // write context.
        dest.writeParcelable(tokenRequestParameters, flags);
        // Writes Unknown in place of null so that the reader's valueOf does not throw.
        dest.writeString(uciFormat == null ? UCIFormat.Unknown.name() : uciFormat.name());
    }
}
