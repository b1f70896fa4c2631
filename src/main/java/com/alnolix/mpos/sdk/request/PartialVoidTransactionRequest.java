/*
 * Extends the void request with an amount, so that only part of an earlier sale is voided. Four
 * public constructors chain by adding one optional argument at a time (transaction notes, invoice
 * number, receipt notes), each defaulting to null. The last hands the sale id and shared fields to
 * the void parent and stores the amount. The amount is appended to the parcel after everything the
 * parent writes, and the parcel constructor reads it back from that same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.data.Amount;

/**
 * PartialVoidTransactionRequest is used to request a partial void transaction from the mPOS SDK.
 */
public class PartialVoidTransactionRequest extends VoidTransactionRequest {
    public static final Creator<PartialVoidTransactionRequest> CREATOR = new Creator<PartialVoidTransactionRequest>() {
        @Override
        public PartialVoidTransactionRequest createFromParcel(Parcel in) {
            return new PartialVoidTransactionRequest(in);
        }

        @Override
        public PartialVoidTransactionRequest[] newArray(int size) {
            return new PartialVoidTransactionRequest[size];
        }
    };
    
    /**
     * Only this class holds the amount; the void parent receives none.
     */
    public final Amount amount;

    /**
     * super(in) consumes the parent's fields first, leaving the stream positioned at the amount.
     */
    public PartialVoidTransactionRequest(Parcel in) {
        super(in);

        // Read last, matching its position in writeToParcel. A null amount comes back as null.
        this.amount = in.readParcelable(Amount.class.getClassLoader());
    }
    
    /**
     * Creates a PartialVoidTransactionRequest object.
     */
    public PartialVoidTransactionRequest(Amount amount, String originalSaleTransactionId,
                                         String clientTransactionId, String gpsLatitudeAtStart, String gpsLongitudeAtStart) {
        // Example: a five-argument call ends up with transaction notes, invoice number and receipt
        // notes all null.
        this(amount, originalSaleTransactionId, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, null);
    }
    
    /**
     * Creates a PartialVoidTransactionRequest object.
     */
    public PartialVoidTransactionRequest(Amount amount, String originalSaleTransactionId,
                                         String clientTransactionId, String gpsLatitudeAtStart,
                                         String gpsLongitudeAtStart, String transactionNotes) {
        // Defaults the invoice number to null.
        this(amount, originalSaleTransactionId, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, transactionNotes, null);
    }

    /**
     * Creates a PartialVoidTransactionRequest object.
     */
    public PartialVoidTransactionRequest(Amount amount, String originalSaleTransactionId,
                                         String clientTransactionId, String gpsLatitudeAtStart,
                                         String gpsLongitudeAtStart, String transactionNotes, String invoiceNumber) {
        // Defaults receipt notes to null.
        this(amount, originalSaleTransactionId, clientTransactionId, gpsLatitudeAtStart,
                gpsLongitudeAtStart, transactionNotes, invoiceNumber, null);
    }

    /**
     * Creates a PartialVoidTransactionRequest object.
     */
    public PartialVoidTransactionRequest(Amount amount, String originalSaleTransactionId,
                                         String clientTransactionId, String gpsLatitudeAtStart,
                                         String gpsLongitudeAtStart, String transactionNotes, String invoiceNumber,
                                         String receiptNotes) {    	
    	// End of the chain. The original sale id and the shared fields go to the void parent, and
    	// the amount is stored here.
    	super(originalSaleTransactionId, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, transactionNotes, invoiceNumber, receiptNotes);    	
        this.amount = amount;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parent data first, so that the amount lands after it in the stream.
        super.writeToParcel(out, flags);
        // Must stay after the parent's fields to line up with the read in the parcel constructor.
        out.writeParcelable(amount, flags);
    }

    public Amount getAmount() {
    	return amount;
    }

}
