package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing response parameters received by token management service
 */
public class TokenResponseParameters implements Parcelable {
    /**
     * All fields are final and set once by one of the constructors.
     */
    public final TokenResponseCode tokenResponseCode;
    public final Integer tokenFeeInCents;
    public final String tokenIdentifier;
    public final String tokenSource;
    public final String tokenSourceData;

    /**
     * Class representing response parameters received by token management service
     * @param tokenResponseCode {@link TokenResponseCode} which represents result code for token management service request
     * @param tokenIdentifier String which represents token identifier for newly generated token
     * @param tokenSource String which represents master token source configured to the token enrollment service
     * @param tokenSourceData String which represents card data used to create newly enrolled token
     * @param tokenFeeInCents Integer which represents convenience fee that would be applied every transaction
     *                        processed with the newly created token
     */
    public TokenResponseParameters(TokenResponseCode tokenResponseCode, String tokenIdentifier,
                                   String tokenSource, String tokenSourceData, Integer tokenFeeInCents) {
        this.tokenResponseCode = tokenResponseCode;
        this.tokenIdentifier = tokenIdentifier;
        this.tokenSource = tokenSource;
        this.tokenSourceData = tokenSourceData;
        this.tokenFeeInCents = tokenFeeInCents;
    }

    /**
     * The read order matches writeToParcel, not the public constructor's argument order, and the
     * code is read last. valueOf throws IllegalArgumentException if the stored name is not a
     * current constant, for example after a constant is renamed.
     */
    public TokenResponseParameters(Parcel in) {
        this.tokenIdentifier = in.readString();
        this.tokenSource = in.readString();
        this.tokenSourceData = in.readString();
        this.tokenFeeInCents = (Integer) in.readValue(Integer.class.getClassLoader());
        this.tokenResponseCode = TokenResponseCode.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tokenIdentifier);
        dest.writeString(this.tokenSource);
        dest.writeString(this.tokenSourceData);
        dest.writeValue(this.tokenFeeInCents);
        // The code is written by name rather than by ordinal, so reordering TokenResponseCode is
        // harmless but renaming a constant breaks reading. A null code throws NullPointerException
        // here.
        dest.writeString(this.tokenResponseCode.name());
    }

    public static final Creator<TokenResponseParameters> CREATOR = new Creator<TokenResponseParameters>() {
        @Override
        public TokenResponseParameters createFromParcel(Parcel in) {
            return new TokenResponseParameters(in);
        }

        @Override
        public TokenResponseParameters[] newArray(int size) {
            return new TokenResponseParameters[size];
        }
    };

    /**
     * Method that returns Integer representing the desired fee to be applied to each transaction using this token
     *
     * @return Integer representing the desired fee to be applied to each transaction using this token in cents
     */
    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }

    /**
     * Method that returns a String representing the newly enrolled token identification string
     *
     * @return String representing the newly enrolled token identification string
     */
    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    /**
     * Method that returns TokenResponseCode representing result code of the token creation service
     *
     * @return TokenResponseCode representing result code of the token creation service
     */
    public TokenResponseCode getTokenResponseCode() {
        return tokenResponseCode;
    }

    /**
     * Method that returns a String representing card data source used for enrolling the token
     *
     * @return String representing card data source used for enrolling the token
     */
    public String getTokenSource() {
        return tokenSource;
    }

    /**
     * Method that returns a String representing the card data used to create the token
     *
     * @return String representing the card data used to create the token
     */
    public String getTokenSourceData() {
        return tokenSourceData;
    }

    /**
     * Method that returns a JSONObject representing the embedded token response string
     *
     * @return JSONObject representing the embedded token response string
     */
    public JSONObject toJSON() throws JSONException {
        // With org.json, put with a null value removes the key, so a null identifier, source, data
        // or fee is left out of the JSON instead of being written as null. tokenResponseCode must
        // be non-null, or calling toString on it throws NullPointerException.
        JSONObject json = new JSONObject();
        json.put("tokenIdentifier", this.getTokenIdentifier());
        json.put("tokenSource", this.getTokenSource());
        json.put("tokenSourceData", this.getTokenSourceData());
        json.put("tokenResponseCode", this.getTokenResponseCode().toString());
        json.put("tokenFeeInCents", this.getTokenFeeInCents());
        return json;
    }

    @Override
    public String toString() {
        return "TokenResponseParameters{" +
                "\n tokenIdentifier='" + tokenIdentifier + '\'' +
                "\n tokenSource='" + tokenSource + '\'' +
                "\n tokenSourceData='" + tokenSourceData + '\'' +
                "\n tokenResponseCode=" + tokenResponseCode + '\'' +
                "\n tokenFeeInCents='" + tokenFeeInCents + '\'' +
                '}';
    }

    /**
     * Enum used to parse the token request response
     */
    public enum TokenResponseCode {
        /**
         * Parcels store these constants by name, so renaming one makes previously written values
         * unreadable.
         */
        Approved,
        Declined,
        Error,
        CommunicationError,
        Unknown,
    }
}
