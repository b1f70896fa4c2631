/*
 * Builds a credit card refund request that adds an amount and a UCI format to the fields kept by
 * its tokenizable refund superclass, and moves it across Android Parcels. The public constructors
 * form a chain: each shorter form fills one more trailing argument with a default (null, or
 * UCIFormat.Unknown for the format) and passes on to the next. The chain ends at the widest form,
 * which fixes the type to TransactionType.CreditRefund. Writing to and reading from a Parcel must
 * follow the same order: superclass fields first, then amount, then the format name.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class CreditCardRefundTransactionRequest extends TokenizableRefundTransactionRequest {
    /**
     * Final, so it is fixed once a constructor or the Parcel reader sets it; no constructor checks
     * it for null.
     */
    public final Amount amount;
    /**
     * Public and not final, so callers may replace it after construction; writeToParcel stores a
     * null here as Unknown.
     */
    public UCIFormat uciFormat;

    /**
     * Shortest form: the client transaction ID, notes, reference, receipt number, token parameters
     * and merchant reference all become null through the chain, and the format becomes Unknown.
     */
    public CreditCardRefundTransactionRequest(Amount amount, String gpsLatitude, String gpsLongitude) {
        this(amount,(String)null, gpsLatitude, gpsLongitude);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude) {
        this(amount, clientTransactionID, gpsLatitude, gpsLongitude, (String)null, (String)null, (Boolean)null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, showNotesAndInvoiceOnReceipt, (String)null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber) {
        this(amount, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, showNotesAndInvoiceOnReceipt, receiptNumber, (TokenRequestParameters)null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, TokenRequestParameters tokenRequestParameters) {
        this(amount, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, showNotesAndInvoiceOnReceipt, receiptNumber, tokenRequestParameters, UCIFormat.Unknown);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat) {
        this(amount, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, showNotesAndInvoiceOnReceipt, receiptNumber, tokenRequestParameters, uciFormat, (String)null);
    }

    public CreditCardRefundTransactionRequest(Amount amount, String clientTransactionID, String gpsLatitude, String gpsLongitude, String transactionNotes, String referenceNumber, Boolean showNotesAndInvoiceOnReceipt, String receiptNumber, TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat, String merchantReference) {
        // The type is set here for every constructor path, so each instance built from arguments
        // is a credit refund.
        super(TransactionType.CreditRefund, clientTransactionID, gpsLatitude, gpsLongitude, transactionNotes, referenceNumber, showNotesAndInvoiceOnReceipt, receiptNumber, tokenRequestParameters, merchantReference);
        this.amount = amount;
        this.uciFormat = uciFormat;
    }

    public Amount getAmount() {
        return this.amount;
    }

    public UCIFormat getUCIFormat() {
        return this.uciFormat;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the superclass part first, then the amount,
     * then the format name; changing one side alone breaks the other.
     */
    public CreditCardRefundTransactionRequest(Parcel a_kBuffer) {
        super(a_kBuffer);
        this.amount = (Amount)a_kBuffer.readParcelable(Amount.class.getClassLoader());
        // Enum valueOf throws on a name that is not a constant of UCIFormat, so the stored string
        // must match a current constant name.
        this.uciFormat = UCIFormat.valueOf(a_kBuffer.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel a_kBuffer, int a_nParcelableFlags) {
        super.writeToParcel(a_kBuffer, a_nParcelableFlags);
        a_kBuffer.writeParcelable(this.amount, a_nParcelableFlags);
        // A null format is written as Unknown's name, so the reader's valueOf never receives null;
        // a null format therefore comes back as Unknown, not null.
        a_kBuffer.writeString(this.uciFormat != null ? this.uciFormat.name() : UCIFormat.Unknown.name());
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; createFromParcel hands the
     * Parcel to the Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<CreditCardRefundTransactionRequest> CREATOR = new Parcelable.Creator<CreditCardRefundTransactionRequest>() {
        @Override
        public CreditCardRefundTransactionRequest createFromParcel(Parcel a_kBuffer) {
            return new CreditCardRefundTransactionRequest(a_kBuffer);
        }

        @Override
        public CreditCardRefundTransactionRequest[] newArray(int size) {
            return new CreditCardRefundTransactionRequest[size];
        }
    };

}
