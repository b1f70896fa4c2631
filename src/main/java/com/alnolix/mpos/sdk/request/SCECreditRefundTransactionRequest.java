/*
 * Builds and parcels a card-refund request of type CreditRefund. It adds its own amount, a UCI
 * format and a card-present flag to the tokenizable refund fields that the parent class keeps.
 * Each shorter constructor fills one more argument with a default and hands off to the next, down
 * to the twelve-argument constructor that calls the parent. writeToParcel and the Parcel
 * constructor must stay in step: the parent's fields come first, then the amount, the format name
 * and the flag, in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class SCECreditRefundTransactionRequest extends TokenizableRefundTransactionRequest implements Parcelable {
    /**
     * Kept here rather than passed to the parent constructor, so this class writes it to the
     * parcel and reads it back.
     */
    public final Amount amount;
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    public Amount getAmount() {
        return amount;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public Boolean isCardPresent() {
        return cardPresent;
    }

    /**
     * Restores an instance from the bytes written by writeToParcel. super(in) has to consume the
     * parent's fields first, so that the reads below start at the amount.
     */
    public SCECreditRefundTransactionRequest(Parcel in) {
        super(in);
        amount = in.readParcelable(Amount.class.getClassLoader());
        // writeToParcel never writes null here, but a name that matches no UCIFormat constant
        // makes valueOf throw IllegalArgumentException.
        uciFormat = UCIFormat.valueOf(in.readString());
        // writeValue and readValue keep a null flag as null, so a request built with a null
        // cardPresent comes back with null rather than false.
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }


    /**
     * With only these three arguments, the chain leaves customerId, name, number, sendReceipt,
     * transactionNote, the token parameters and locationId null, and sets uciFormat to Unknown and
     * cardPresent to false.
     */
    public SCECreditRefundTransactionRequest(Amount amount, String comment, String referenceNumber) {
        this(amount, null, comment, referenceNumber);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber) {
        this(amount, customerId, comment, referenceNumber, null, null, null);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt) {
        this(amount, customerId, comment, referenceNumber, name, number, sendReceipt, null);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt, String transactionNote) {
        this(amount, customerId, comment, referenceNumber, name, number, sendReceipt, transactionNote, null);
    }


    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt, String transactionNote, TokenRequestParameters tokenRequestParameters) {
        this(amount, customerId, comment, referenceNumber, name, number, sendReceipt, transactionNote, tokenRequestParameters, UCIFormat.Unknown);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt, String transactionNote, TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat) {
        this(amount, customerId, comment, referenceNumber, name, number, sendReceipt, transactionNote, tokenRequestParameters, uciFormat, false);
    }

    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt, String transactionNote, TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat, Boolean cardPresent) {
        this(amount, customerId, comment, referenceNumber, name, number, sendReceipt, transactionNote, tokenRequestParameters, uciFormat, cardPresent, null);
    }

    /**
     * Every value constructor ends up in this call, and the transaction type is fixed to
     * CreditRefund here.
     */
    public SCECreditRefundTransactionRequest(Amount amount, String customerId, String comment, String referenceNumber, String name, String number, Boolean sendReceipt, String transactionNote, TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat, Boolean cardPresent, String locationId) {
        super(TransactionType.CreditRefund, customerId, comment, referenceNumber, name, number, sendReceipt, transactionNote, tokenRequestParameters, locationId);
        this.amount = amount;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(amount, flags);
        // A null format is stored under the Unknown name, so the valueOf call in the Parcel
        // constructor always gets a constant name.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        dest.writeValue(cardPresent);
    }

    /**
     * Android rebuilds instances through this field; createFromParcel only calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SCECreditRefundTransactionRequest> CREATOR = new Parcelable.Creator<SCECreditRefundTransactionRequest>() {
        @Override
        public SCECreditRefundTransactionRequest createFromParcel(Parcel in) {

            return new SCECreditRefundTransactionRequest(in);
        }

        @Override
        public SCECreditRefundTransactionRequest[] newArray(int size) {

            return new SCECreditRefundTransactionRequest[size];
        }
    };
}
