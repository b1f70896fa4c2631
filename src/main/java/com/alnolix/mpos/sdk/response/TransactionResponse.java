/*
 * Holds the outcome of one payment transaction as immutable public fields, built either from
 * explicit arguments or rebuilt from an Android Parcel, and exposes them through getters. The same
 * object can be written to a Parcel to pass it between components, turned into a JSONObject for
 * key/value output, or printed field by field with toString. Writing and reading a parcel share
 * one fixed field order, so writeToParcel and the Parcel constructor must always change together.
 * Of this class's methods, only toJSON and toString include the response code inherited from
 * BaseResponse; the parcel leaves it out.
 */
package com.alnolix.mpos.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;

import app.response.BaseResponse;

import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CVVResponse;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;
import com.alnolix.mpos.sdk.data.VasData;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information returned for a transaction
 */
public class TransactionResponse extends BaseResponse
        implements Serializable, Parcelable {

    /**
     * May be null; the parcel carries it with writeValue/readValue rather than writeInt, so a null
     * amount survives the round trip.
     */
    public final Integer authorizedAmount;
    public final String authCode;
    public final String transactionId;
    public final String invoiceId;
    public final String clerkDisplay;
    public final String clientTransactionId;
    public final String transactionGroupId;
    public final String sequenceNumber;
    /**
     * Enum fields like this one are parcelled by name() and restored with valueOf. Each must
     * therefore be non-null before writeToParcel, and it must hold a constant name that valueOf
     * still recognizes when the parcel is read.
     */
    public final POSEntryMode posEntryMode;
    public final CardVerificationMethod cardVerificationMethod;
    public final String redactedCardNumber;
    public final String cardExpirationDate;
    public final Integer availableBalance;
    /**
     * Nested objects like this one are written with writeParcelable and rebuilt using their own
     * class's loader.
     */
    public final Amount submittedAmount;
    public final TokenResponseParameters tokenResponseParameters;
    public final String transactionGUID;
    public final TransactionResponseCode transactionResponseCode;
    public final CardType cardType;
    public final EmvData emvData;
    public final AVSResponse avsResponse;
    public final UCIFormat uciFormat;
    public final String uniqueCardIdentifier;
    public final String cardholderName;
    public final String customerDisplay;
    public final String batchNumber;
    public final TransactionType transactionType;
    /**
     * Timestamps and timezones are kept as plain strings and never parsed here. They reach
     * toString and the parcel but are left out of toJSON.
     */
    public final String deviceTimestamp;
    public final String deviceTimezone;
    public final String processorTimestamp;
    public final String processorTimezone;
    public final String paymentServiceTimestamp;
    public final String paymentServiceTimezone;
    public final CVVResponse cvvResponse;
    /**
     * Stored as a language tag string; getLocale converts it to a Locale on each call.
     */
    public final String locale;
    public final String processorResponseCode;
    public final VasData vasData;

    /**
     * Android uses this creator to rebuild instances from a Parcel. createFromParcel hands the
     * parcel to the Parcel constructor, and newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Parcelable.Creator<TransactionResponse> CREATOR
            = new Parcelable.Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            return new TransactionResponse(in);
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; reading one out of place shifts
     * every later read onto the wrong value. Enum fields are restored with valueOf on the stored
     * name, which throws if that name is null or no longer matches a constant, for example after a
     * constant is renamed between writer and reader.
     */
    public TransactionResponse(Parcel in) {
        // readValue returns null when null was written, and the cast to Integer passes that null
        // through.
        this.authorizedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.authCode = in.readString();
        this.transactionId = in.readString();
        this.invoiceId = in.readString();
        this.clerkDisplay = in.readString();
        this.clientTransactionId = in.readString();
        this.transactionGroupId = in.readString();
        this.sequenceNumber = in.readString();
        // valueOf needs an exact, case-sensitive constant name, so the string read here must be
        // the unchanged output of name().
        this.posEntryMode = POSEntryMode.valueOf(in.readString());
        this.cardVerificationMethod = CardVerificationMethod.valueOf(in.readString());
        this.redactedCardNumber =  in.readString();
        this.cardExpirationDate = in.readString();
        this.availableBalance = (Integer) in.readValue(Integer.class.getClassLoader());
        // Passing the nested class's own loader lets the Parcel find that class while
        // unmarshalling; emvData and vasData below follow the same pattern.
        this.submittedAmount = in.readParcelable(Amount.class.getClassLoader());
        this.tokenResponseParameters = in.readParcelable(TokenResponseParameters.class.getClassLoader());
        this.transactionGUID = in.readString();
        this.transactionResponseCode = TransactionResponseCode.valueOf(in.readString());
        this.cardType = CardType.valueOf(in.readString());
        this.emvData = in.readParcelable(EmvData.class.getClassLoader());
        this.avsResponse = AVSResponse.valueOf(in.readString());
        this.uciFormat = UCIFormat.valueOf(in.readString());
        this.uniqueCardIdentifier = in.readString();
        this.cardholderName = in.readString();
        this.customerDisplay = in.readString();
        this.batchNumber = in.readString();
        this.transactionType = TransactionType.valueOf(in.readString());
        this.deviceTimestamp = in.readString();
        this.deviceTimezone = in.readString();
        this.processorTimestamp = in.readString();
        this.processorTimezone = in.readString();
        this.paymentServiceTimestamp = in.readString();
        this.paymentServiceTimezone = in.readString();
        this.cvvResponse = CVVResponse.valueOf(in.readString());
        this.locale = in.readString();
        this.processorResponseCode = in.readString();
        this.vasData = in.readParcelable(VasData.class.getClassLoader());
    }

    /**
     * Arguments come in a different order from the fields: transactionGroupId precedes
     * clientTransactionId, and clerkDisplay comes after both. Positional callers must follow this
     * signature, not the field list. Nothing is validated; each reference is stored as given.
     */
    public TransactionResponse(final Integer authorizedAmount, final String authCode, final String transactionId,
                               final String invoiceId, final String transactionGroupId,
                               final String clientTransactionId, final String clerkDisplay,
                               final String sequenceNumber, final POSEntryMode posEntryMode,
                               final CardVerificationMethod cardVerificationMethod, final String redactedCardNumber,
                               final String cardExpirationDate, final Integer availableBalance,
                               final Amount submittedAmount, final TokenResponseParameters tokenResponseParameters,
                               final String transactionGUID, final TransactionResponseCode transactionResponseCode,
                               final CardType cardType, final EmvData emvData, final AVSResponse avsResponse,
                               final UCIFormat uciFormat, final String uniqueCardIdentifier,
                               final String cardholderName, final String customerDisplay,
                               final String batchNumber, final TransactionType transactionType,
                               final String deviceTimestamp, final String deviceTimezone, final String processorTimestamp,
                               final String processorTimezone, final String paymentServiceTimestamp,
                               final String paymentServiceTimezone, final CVVResponse cvvResponse, final String locale,
                               final String processorResponseCode, final VasData vasData) {
        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.sequenceNumber = sequenceNumber;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupId;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.cardVerificationMethod = cardVerificationMethod;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.availableBalance = availableBalance;
        this.submittedAmount = submittedAmount;
        this.tokenResponseParameters = tokenResponseParameters;
        this.transactionGUID = transactionGUID;
        this.transactionResponseCode = transactionResponseCode;
        this.cardType = cardType;
        this.emvData = emvData;
        this.avsResponse = avsResponse;
        this.uciFormat = uciFormat;
        this.uniqueCardIdentifier = uniqueCardIdentifier;
        this.cardholderName = cardholderName;
        this.customerDisplay = customerDisplay;
        this.batchNumber = batchNumber;
        this.transactionType = transactionType;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.cvvResponse = cvvResponse;
        this.locale = locale;
        this.processorResponseCode = processorResponseCode;
        this.vasData = vasData;
    }

    /**
     * Get the authCode from a transaction
     *
     * @return Authorization code
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Amount authorized for the transaction
     *
     * @return authorized amount
     */
    public Integer getAuthorizedAmount() {
        return authorizedAmount;
    }

    public Integer getAvailableBalance() {
        return availableBalance;
    }

    public AVSResponse getAvsResponse() {
        return avsResponse;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public CardType getCardType() {
        return cardType;
    }

    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getCustomerDisplay() {
        return customerDisplay;
    }

    public CVVResponse getCvvResponse() {
        return cvvResponse;
    }

    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public EmvData getEmvData() {
        return emvData;
    }

    /**
     * The invoice Id from the transaction
     *
     * @return InvoiceId
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Converts the stored tag with Locale.forLanguageTag, so "en-US" yields a Locale with language
     * en and country US. A null tag returns null rather than a Locale.
     */
    public Locale getLocale() {
        return locale != null ? Locale.forLanguageTag(locale) : null;
    }

    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getProcessorResponseCode() {
        return processorResponseCode;
    }

    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    public String getProcessorTimezone() {
        return processorTimezone;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public Amount getSubmittedAmount() {
        return submittedAmount;
    }

    public TokenResponseParameters getTokenResponseParameters() {
        return tokenResponseParameters;
    }

    public String getTransactionGUID() {
        return transactionGUID;
    }

    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public UCIFormat getUciFormat() {
        return uciFormat;
    }

    public String getUniqueCardIdentifier() {
        return uniqueCardIdentifier;
    }

    public VasData getVasData() {
        return vasData;
    }

    /**
     * Converts the result to JSON.
     *
     * @return <code>JSONObject</code>
     */
    public JSONObject toJSON() {
        JSONObject json;
        try {
            json = new JSONObject();
            // The inherited response code is stored as its String.valueOf text rather than as its
            // raw type.
            json.put("responseCode", String.valueOf(getResponseCode()));
            // With Android's org.json, putting a null value removes the key, so any unset field,
            // including a null emvData below, is simply absent from the output.
            json.put("authorizedAmount", authorizedAmount);
            json.put("authCode", authCode);
            json.put("transactionId", transactionId);
            json.put("invoiceId", invoiceId);
            json.put("clerkDisplay", clerkDisplay);
            json.put("clientTransactionId", clientTransactionId);
            json.put("transactionGroupId", transactionGroupId);
            json.put("sequenceNumber", sequenceNumber);
            // Enum values are put as the enum objects themselves, not as their name() strings.
            json.put("posEntryMode", posEntryMode);
            json.put("cardVerificationMethod", cardVerificationMethod);
            json.put("redactedCardNumber", redactedCardNumber);
            json.put("cardExpirationDate", cardExpirationDate);
            json.put("availableBalance", availableBalance);
            // submittedAmount, tokenResponseParameters and emvData are converted with their own
            // toJSON; the first two must be non-null when this runs, emvData may be null.
            json.put("submittedAmount", submittedAmount.toJSON());
            json.put("tokenResponseParameters", tokenResponseParameters.toJSON());
            json.put("transactionGUID", transactionGUID);
            json.put("transactionResponseCode", transactionResponseCode);
            json.put("cardType", cardType);
            json.put("emvData", emvData != null ? emvData.toJSON() : null);
            json.put("avsResponse", avsResponse);
            json.put("uciFormat", uciFormat);
            json.put("uniqueCardIdentifier", uniqueCardIdentifier);
            json.put("cardholderName", cardholderName);
            json.put("customerDisplay", customerDisplay);
            json.put("batchNumber", batchNumber);
            json.put("transactionType", transactionType);
            json.put("cvvResponse", cvvResponse);
            json.put("locale", locale);
            json.put("processorResponseCode", processorResponseCode);
            // Unlike the other nested objects, vasData is put as the object itself, without a
            // toJSON conversion of its own.
            json.put("vasData", vasData);
        } catch (JSONException e) {
            // Any JSONException makes the whole method return null instead of a partial object, so
            // callers need a null check.
            return null;
        }
        return json;
    }

    /**
     * Lists every field on its own line, including the timestamps and timezones that toJSON leaves
     * out; nested objects appear through their own toString.
     */
    @Override
    public String toString() {
        // Fields print "null" when unset.
        return "TransactionResponse{" +
                "\n responseCode='" + getResponseCode() +
                "\n authorizedAmount=" + this.authorizedAmount + '\'' +
                "\n authCode='" + this.authCode + '\'' +
                "\n transactionId='" + this.transactionId + '\'' +
                "\n invoiceId='" + this.invoiceId + '\'' +
                "\n clerkDisplay='" + this.clerkDisplay + '\'' +
                "\n clientTransactionId='" + this.clientTransactionId + '\'' +
                "\n transactionGroupId='" + this.transactionGroupId + '\'' +
                "\n sequenceNumber='" + this.sequenceNumber + '\'' +
                "\n posEntryMode=" + this.posEntryMode +
                "\n cardVerificationMethod=" + this.cardVerificationMethod +
                "\n redactedCardNumber=" + this.redactedCardNumber +
                "\n cardExpirationDate=" + this.cardExpirationDate +
                "\n availableBalance=" + this.availableBalance +
                "\n submittedAmount=" + this.submittedAmount +
                "\n tokenResponseParameters=" + this.tokenResponseParameters +
                "\n transactionGUID=" + this.transactionGUID +
                "\n transactionResponseCode=" + this.transactionResponseCode +
                "\n cardType=" + this.cardType +
                "\n emvData=" + this.emvData +
                "\n avsResponse=" + this.avsResponse +
                "\n uciFormat=" + this.uciFormat +
                "\n uniqueCardIdentifier=" + this.uniqueCardIdentifier +
                "\n cardholderName=" + this.cardholderName +
                "\n customerDisplay=" + this.customerDisplay +
                "\n batchNumber=" + this.batchNumber +
                "\n transactionType=" + this.transactionType +
                "\n deviceTimestamp=" + this.deviceTimestamp +
                "\n deviceTimezone=" + this.deviceTimezone +
                "\n processorTimestamp=" + this.processorTimestamp +
                "\n processorTimezone=" + this.processorTimezone +
                "\n paymentServiceTimestamp=" + this.paymentServiceTimestamp +
                "\n paymentServiceTimezone=" + this.paymentServiceTimezone +
                "\n cvvResponse=" + this.cvvResponse +
                "\n locale=" + this.locale +
                "\n processorResponseCode=" + this.processorResponseCode +
                "\n vasData=" + this.vasData +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value's type, which lets null through and lets readValue restore it
        // as null.
        dest.writeValue(this.authorizedAmount);
        dest.writeString(this.authCode);
        dest.writeString(this.transactionId);
        dest.writeString(this.invoiceId);
        dest.writeString(this.clerkDisplay);
        dest.writeString(this.clientTransactionId);
        dest.writeString(this.transactionGroupId);
        dest.writeString(this.sequenceNumber);
        dest.writeString(this.posEntryMode.name());
        dest.writeString(this.cardVerificationMethod.name());
        dest.writeString(this.redactedCardNumber);
        dest.writeString(this.cardExpirationDate);
        dest.writeValue(this.availableBalance);
        dest.writeParcelable(this.submittedAmount, flags);
        dest.writeParcelable(this.tokenResponseParameters, flags);
        dest.writeString(this.transactionGUID);
        dest.writeString(this.transactionResponseCode.name());
        dest.writeString(this.cardType.name());
        // emvData may be null here; writeParcelable records a null marker, which readParcelable
        // turns back into null.
        dest.writeParcelable(this.emvData, flags);
        dest.writeString(this.avsResponse.name());
        dest.writeString(this.uciFormat.name());
        dest.writeString(this.uniqueCardIdentifier);
        dest.writeString(this.cardholderName);
        dest.writeString(this.customerDisplay);
        dest.writeString(this.batchNumber);
        dest.writeString(this.transactionType.name());
        // The three timestamp/timezone pairs go out in device, processor, payment service order,
        // matching the reads.
        dest.writeString(this.deviceTimestamp);
        dest.writeString(this.deviceTimezone);
        dest.writeString(this.processorTimestamp);
        dest.writeString(this.processorTimezone);
        dest.writeString(this.paymentServiceTimestamp);
        dest.writeString(this.paymentServiceTimezone);
        dest.writeString(this.cvvResponse.name());
        dest.writeString(this.locale);
        dest.writeString(this.processorResponseCode);
        dest.writeParcelable(this.vasData, flags);
    }

}
