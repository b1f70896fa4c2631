package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing request parameters to be sent to the token management service
 */
public class TokenRequestParameters implements Parcelable {
    /**
     * The Builder has no field for requestType; its two create methods fix it to Enroll or Update.
     * All fields are public and can be changed after construction.
     */
    public TokenRequestType requestType;
    public String tokenIdentifier;
    /**
     * The fee is a whole number of cents, so 150 stands for 1.50 in the main currency unit. Null
     * means no fee was given.
     */
    public Integer tokenFeeInCents;

    public String tokenReferenceNumber;
    public String cardholderFirstName;
    public String cardholderLastName;
    public String billToEmail;
    public String billToAddress1;
    public String billToAddress2;
    public String billToCity;
    public String billToState;
    public String billToCountry;
    public String billToZip;
    /**
     * This is a primitive boolean, so it cannot be null and defaults to false when never set.
     */
    public boolean ignoreAVSResult;

    /**
     * Takes 14 values by position and checks none of them. Most are Strings, so swapping two of
     * them still compiles.
     */
    public TokenRequestParameters (TokenRequestType requestType, String tokenIdentifier, Integer tokenFeeInCents,
                                   String tokenReferenceNumber, String cardholderFirstName, String cardholderLastName,
                                   String billToEmail, String billToAddress1, String billToAddress2, String billToCity,
                                   String billToState, String billToCountry, String billToZip, boolean ignoreAVSResult) {
        this.requestType = requestType;
        this.tokenIdentifier = tokenIdentifier;
        this.tokenFeeInCents = tokenFeeInCents;
        this.tokenReferenceNumber = tokenReferenceNumber;
        this.cardholderFirstName = cardholderFirstName;
        this.cardholderLastName = cardholderLastName;
        this.billToEmail = billToEmail;
        this.billToAddress1 = billToAddress1;
        this.billToAddress2 = billToAddress2;
        this.billToCity = billToCity;
        this.billToState = billToState;
        this.billToCountry = billToCountry;
        this.billToZip = billToZip;
        this.ignoreAVSResult = ignoreAVSResult;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A stored -1 becomes a null
     * requestType; any other value indexes TokenRequestType.values(), so 1 reads back as Update.
     * The writer and the reader must use the same constant order.
     */
    public TokenRequestParameters(Parcel in) {
        int tmpRequestType = in.readInt();
        this.requestType = tmpRequestType == -1 ? null : TokenRequestType.values()[tmpRequestType];
        this.tokenIdentifier = in.readString();
        this.tokenFeeInCents = (Integer) in.readValue(Integer.class.getClassLoader());
        this.tokenReferenceNumber = in.readString();
        this.cardholderFirstName = in.readString();
        this.cardholderLastName = in.readString();
        this.billToEmail = in.readString();
        this.billToAddress1 = in.readString();
        this.billToAddress2 = in.readString();
        this.billToCity = in.readString();
        this.billToState = in.readString();
        this.billToCountry = in.readString();
        this.billToZip = in.readString();
        // Any nonzero byte reads as true. writeToParcel only ever writes 1 or 0.
        this.ignoreAVSResult = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written as its ordinal with -1 reserved for null, because writeInt cannot
        // carry null.
        dest.writeInt(this.requestType == null ? -1 : this.requestType.ordinal());
        dest.writeString(this.tokenIdentifier);
        // writeValue is used instead of writeInt so that a null fee stays distinct from 0 after
        // the round trip.
        dest.writeValue(this.tokenFeeInCents);
        dest.writeString(this.tokenReferenceNumber);
        dest.writeString(this.cardholderFirstName);
        dest.writeString(this.cardholderLastName);
        dest.writeString(this.billToEmail);
        dest.writeString(this.billToAddress1);
        dest.writeString(this.billToAddress2);
        dest.writeString(this.billToCity);
        dest.writeString(this.billToState);
        dest.writeString(this.billToCountry);
        dest.writeString(this.billToZip);
        dest.writeByte((byte) (this.ignoreAVSResult ? 1 : 0));
    }

    public static final Creator<TokenRequestParameters> CREATOR = new Creator<TokenRequestParameters>() {
        @Override
        public TokenRequestParameters createFromParcel(Parcel in) {
            return new TokenRequestParameters(in);
        }

        @Override
        public TokenRequestParameters[] newArray(int size) {
            return new TokenRequestParameters[size];
        }
    };

    /**
     * Method that returns string containing cardholder's billToAddress 1
     *
     * @return String representing cardholder's billToAddress 1
     */
    public String getBillToAddress1() {
        return billToAddress1;
    }

    /**
     * Method that returns string containing cardholder's billToAddress 2
     *
     * @return String representing cardholder's billToAddress 2
     */
    public String getBillToAddress2() {
        return billToAddress2;
    }

    /**
     * Method that returns string containing cardholder's billToCity
     *
     * @return String representing cardholder's billToCity
     */
    public String getBillToCity() {
        return billToCity;
    }

    /**
     * Method that returns string containing cardholder's billToCountry
     *
     * @return String representing cardholder's billToCountry
     */
    public String getBillToCountry() {
        return billToCountry;
    }

    /**
     * Method that returns string containing cardholder's billToEmail
     *
     * @return String representing cardholder's billToEmail
     */
    public String getBillToEmail() {
        return billToEmail;
    }

    /**
     * Method that returns string containing cardholder's billToState
     *
     * @return String representing cardholder's billToState
     */
    public String getBillToState() {
        return billToState;
    }

    /**
     * Method that returns string containing cardholder's billToZip
     *
     * @return String representing cardholder's billToZip
     */
    public String getBillToZip() {
        return billToZip;
    }

    /**
     * Method that returns string representing cardholder's first name
     *
     * @return String representing cardholder's first name
     */
    public String getCardholderFirstName() {
        return cardholderFirstName;
    }

    /**
     * Method that returns string representing cardholder's last name
     *
     * @return String representing cardholder's last name
     */
    public String getCardholderLastName() {
        return cardholderLastName;
    }

    /**
     * Method that returns boolean ignoreAVSresult
     *
     * @return Boolean representing cardholder's ignoreAVSResult
     */
    public boolean getIgnoreAVSResult() {
        return ignoreAVSResult;
    }

    /**
     * Method that returns a TokenRequestType representing the type of request - token creation or update
     *
     * @return TokenRequestType representing the type of request - token creation or update
     */
    public TokenRequestType getRequestType() {
        return requestType;
    }

    /**
     * Method that returns Integer representing the desired fee to be applied to each transaction using this token
     *
     * @return Integer representing the desired fee to be applied to each transaction using this token in cents
     */
    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }

    /**
     * Method that returns String representing the token string that is associate with the previously enrolled token
     *
     * @return String representing the token string to be updated
     */
    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    /**
     * Method that returns String representing the desired token reference number
     *
     * @return String representing desired token reference number
     */
    public String getTokenReferenceNumber() {
        return tokenReferenceNumber;
    }

    /**
     * Parcels carry these constants by ordinal. Appending a constant keeps the existing ordinals,
     * but inserting or reordering shifts them and changes how stored values are read.
     */
    public enum TokenRequestType {
        Enroll,
        Update,
        Unknown
    }

    /**
     * Each create call builds a new TokenRequestParameters from the builder's current state, so
     * one Builder can produce several requests. The fields are public and are also set directly by
     * the setters.
     */
    public static class Builder {
        public String tokenIdentifier;
        public Integer tokenFeeInCents;

        public String tokenReferenceNumber;
        public String cardholderFirstName;
        public String cardholderLastName;
        public String billToEmail;
        public String billToAddress1;
        public String billToAddress2;
        public String billToCity;
        public String billToState;
        public String billToCountry;
        public String billToZip;
        public boolean ignoreAVSResult;

        /**
         * Method that returns a TokenRequestParameters object that is configured to create a new token
         *
         * @return Configured {@link TokenRequestParameters} object
         */
        public TokenRequestParameters createTokenEnrollmentRequestParameters() {
            // tokenIdentifier is always passed as null here, even if setTokenIdentifier was
            // called, because this request creates a new token.
            return new TokenRequestParameters(TokenRequestType.Enroll, null, this.tokenFeeInCents, this.tokenReferenceNumber,
                    this.cardholderFirstName, this.cardholderLastName, this.billToEmail, this.billToAddress1,
                    this.billToAddress2, this.billToCity, this.billToState, this.billToCountry, this.billToZip,
                    this.ignoreAVSResult);
        }

        /**
         * Method that returns a TokenRequestParameter object that is configured to update a previously enrolled token
         *
         * @return Configured {@link TokenRequestParameters} object
         */
        public TokenRequestParameters createTokenUpdateRequestParameters() {
            // Passes tokenIdentifier to select the previously enrolled token. Nothing here checks
            // it, so it stays null if it was never set.
            return new TokenRequestParameters(TokenRequestType.Update, this.tokenIdentifier, this.tokenFeeInCents,
                    this.tokenReferenceNumber, this.cardholderFirstName, this.cardholderLastName, this.billToEmail,
                    this.billToAddress1, this.billToAddress2, this.billToCity, this.billToState, this.billToCountry,
                    this.billToZip, this.ignoreAVSResult);
        }

        /**
         * Setter for Bill To Address 1 of Cardholder in token response
         *
         * @param billToAddress1 Desired Bill To Address 1
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToAddress1(String billToAddress1) {
            this.billToAddress1 = billToAddress1;
            return this;
        }

        /**
         * Setter for Bill To Address 2 of Cardholder in token response
         *
         * @param billToAddress2 Desired Bill To Address 2
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToAddress2(String billToAddress2) {
            this.billToAddress2 = billToAddress2;
            return this;
        }

        /**
         * Setter for Bill To City of Cardholder in token response
         *
         * @param billToCity Desired Bill To City
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToCity(String billToCity) {
            this.billToCity = billToCity;
            return this;
        }

        /**
         * Setter for Bill To Country of Cardholder in token response
         *
         * @param billToCountry Desired Bill To Country
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToCountry(String billToCountry) {
            this.billToCountry = billToCountry;
            return this;
        }

        /**
         * Setter for Bill To Email of Cardholder in token response
         *
         * @param billToEmail Desired Bill To Email
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToEmail(String billToEmail) {
            this.billToEmail = billToEmail;
            return this;
        }

        /**
         * Setter for Bill To State of Cardholder in token response
         *
         * @param billToState Desired Bill To State
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToState(String billToState) {
            this.billToState = billToState;
            return this;
        }

        /**
         * Setter for Bill To Zip of Cardholder in token response
         *
         * @param billToZip Desired Bill To Zip
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setBillToZip(String billToZip) {
            this.billToZip = billToZip;
            return this;
        }

        /**
         * Setter for Cardholder's first name
         *
         * @param cardholderFirstName Desired Cardholder's first name
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setCardholderFirstName(String cardholderFirstName) {
            this.cardholderFirstName = cardholderFirstName;
            return this;
        }

        /**
         * Setter for Cardholder's last name
         *
         * @param cardholderLastName Desired Cardholder's last name
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setCardholderLastName(String cardholderLastName) {
            this.cardholderLastName = cardholderLastName;
            return this;
        }

        /**
         * Setter for Ignore AVS Result
         *
         * @param ignoreAVSResult boolean value used to specify to ignore AVS result during token creation
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setIgnoreAVSResut(boolean ignoreAVSResult) {
            // The request type does not affect this value; both create methods pass it through.
            this.ignoreAVSResult = ignoreAVSResult;
            return this;
        }

        /**
         * Setter for token fee
         *
         * @param tokenFeeInCents Desired token fee that will be applied to every transaction processed with token in
         *                        cents
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setTokenFeeInCents(Integer tokenFeeInCents) {
            // The fee is in cents, so 250 stands for 2.50. Null is accepted and passed through as
            // no fee.
            this.tokenFeeInCents = tokenFeeInCents;
            return this;
        }

        /**
         * Setter for Token Identifier
         *
         * @param tokenIdentifier Desired token identifier that is associated with a previously enrolled token
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setTokenIdentifier(String tokenIdentifier) {
            this.tokenIdentifier = tokenIdentifier;
            return this;
        }

        /**
         * Setter for Token Reference Number
         *
         * @param tokenReferenceNumber Desired token reference number
         *
         * @return {@link TokenRequestParameters.Builder} object
         */
        public Builder setTokenReferenceNumber(String tokenReferenceNumber) {
            this.tokenReferenceNumber = tokenReferenceNumber;
            return this;
        }
    }
}
