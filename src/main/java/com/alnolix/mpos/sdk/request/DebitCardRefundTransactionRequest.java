/*
 * Represents a debit refund request as a parcelable value object. The caller supplies an amount
 * plus client, key and timing fields, and every non-Parcel constructor ends in the ten-argument
 * one, which tags the base transaction as TransactionType.DebitRefund. Shorter constructors fill
 * the trailing arguments they omit with null, except uciFormat, which defaults to
 * UCIFormat.Unknown. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order: the base transaction first, then the amount, then the format name.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;

public class DebitCardRefundTransactionRequest extends BaseTransaction {

    public final Amount amount;
    /**
     * Not final, unlike amount, so it can be reassigned after construction; a null here is still
     * parcelled, as Unknown.
     */
    public UCIFormat uciFormat;

    public DebitCardRefundTransactionRequest(final Amount amount, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        // The omitted PO number, invoice number and receipt flag become null here; the chain then
        // adds null extra text, UCIFormat.Unknown and null notes, in that order.
        this(amount, clientTransactionID, APIKey, timeOfTransaction, null, null, null);
    }

    public DebitCardRefundTransactionRequest(final Amount amount, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt) {
        this(amount, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, null);
    }

    public DebitCardRefundTransactionRequest(final Amount amount, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String extraPONumberAndInvoiceNumberText) {
        this(amount, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, extraPONumberAndInvoiceNumberText, UCIFormat.Unknown);
    }

    public DebitCardRefundTransactionRequest(final Amount amount, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String extraPONumberAndInvoiceNumberText, UCIFormat uciFormat) {
        this(amount, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, extraPONumberAndInvoiceNumberText, uciFormat, null);
    }

    /**
     * The only constructor that calls super and assigns amount and uciFormat, so a new field must
     * be set at this level for every shorter overload to pick it up.
     */
    public DebitCardRefundTransactionRequest(final Amount amount, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPONumberAndInvoiceNumberOnReceipt, final String extraPONumberAndInvoiceNumberText, UCIFormat uciFormat, final String extraNotes) {
        super(TransactionType.DebitRefund, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPONumberAndInvoiceNumberOnReceipt, extraPONumberAndInvoiceNumberText, extraNotes);
        this.amount = amount;
        this.uciFormat = uciFormat;
    }

    public Amount getAmount() {
        return amount;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before reading the
        // amount; swapping the order would make each read land on the wrong data.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.amount, flags);
        // A null format is written as Unknown's name, so the reader's UCIFormat.valueOf never
        // receives null; after a round trip, a null uciFormat comes back as Unknown.
        dest.writeString(this.uciFormat == null ? UCIFormat.Unknown.name() : this.uciFormat.name());
    }

    public DebitCardRefundTransactionRequest(final Parcel in) {
        super(in);

        this.amount = in.readParcelable(Amount.class.getClassLoader());
        // Enum.valueOf throws IllegalArgumentException when the string matches no UCIFormat
        // constant, so the written name must exist in the enum the reading side is built with.
        this.uciFormat = UCIFormat.valueOf(in.readString());
    }

    /**
     * Android rebuilds the request from a Parcel through this static field; createFromParcel hands
     * the Parcel to the Parcel constructor, and newArray allocates a typed array of the given
     * size.
     */
    public static final Parcelable.Creator<DebitCardRefundTransactionRequest> CREATOR = new Parcelable.Creator<DebitCardRefundTransactionRequest>() {
        @Override
        public DebitCardRefundTransactionRequest createFromParcel(final Parcel source) {
            return new DebitCardRefundTransactionRequest(source);
        }

        @Override
        public DebitCardRefundTransactionRequest[] newArray(final int size) {
            return new DebitCardRefundTransactionRequest[size];
        }
    };
}
