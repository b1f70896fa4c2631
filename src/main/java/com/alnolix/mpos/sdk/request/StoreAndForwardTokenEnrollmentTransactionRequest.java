/*
 * Extends the token-enrollment request with one boolean, validateCardExpirationDate, which is
 * parcelled after all the fields of TokenEnrollmentTransactionRequest. The constructors chain down
 * to the seven-argument one, filling in UCIFormat.Unknown, null transaction notes and false for
 * the flag. Only that constructor calls the superclass. Its own CREATOR makes unparcelling build
 * this subclass, whose Parcel constructor reads the extra flag.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class StoreAndForwardTokenEnrollmentTransactionRequest extends TokenEnrollmentTransactionRequest {

    /**
     * Declared here so that unparcelling creates this subclass and runs its constructor, which
     * reads the extra flag.
     */
    public static final Creator<StoreAndForwardTokenEnrollmentTransactionRequest> CREATOR = new Creator<StoreAndForwardTokenEnrollmentTransactionRequest>() {
        public StoreAndForwardTokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardTokenEnrollmentTransactionRequest(in);
        }

        public StoreAndForwardTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new StoreAndForwardTokenEnrollmentTransactionRequest[size];
        }
    };
    public boolean validateCardExpirationDate;   //By default i will not validate it.

    /**
     * Reads the flag after super(in) has consumed the parent's fields, including the token
     * parameters and format name. The cast unboxes to boolean. writeToParcel always writes a
     * non-null boxed value, so data written by this class never unboxes a null here.
     */
    public StoreAndForwardTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        validateCardExpirationDate = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                            String clientTransactionId,
                                                            String createdTime,
                                                            String createdTimeZone) {
        // Defaults the format to UCIFormat.Unknown.
        this(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, UCIFormat.Unknown);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                            String clientTransactionId,
                                                            String createdTime,
                                                            String createdTimeZone,
                                                            UCIFormat uciFormat) {
        // Passes null transaction notes, with the null typed as String.
        this(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, uciFormat, (String)null);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                            String clientTransactionId,
                                                            String createdTime,
                                                            String createdTimeZone,
                                                            UCIFormat uciFormat,
                                                            String transactionNotes) {

        // Expiration-date validation stays off unless the seven-argument form is used.
        this(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, uciFormat, transactionNotes, false);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                            String clientTransactionId,
                                                            String createdTime,
                                                            String createdTimeZone,
                                                            UCIFormat uciFormat,
                                                            String transactionNotes,
                                                            boolean validateCardExpirationDate) {
        // The parent receives everything except the flag, which is stored only in this class.
        super(tokenRequestParameters, clientTransactionId, createdTime, createdTimeZone, uciFormat, transactionNotes);
        this.validateCardExpirationDate = validateCardExpirationDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isValidateCardExpirationDate() {
        return validateCardExpirationDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow super.writeToParcel so the flag is the last value, which is where the Parcel
        // constructor expects it.
        super.writeToParcel(dest, flags);
        dest.writeValue(validateCardExpirationDate);
    }
}
