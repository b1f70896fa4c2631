/*
 * Carries a refund of a given amount on top of the tokenizable refund fields, optionally with
 * token request parameters and a UCI format. Seven public constructors chain from the
 * three-argument form up to the full one, each filling one group of defaults. The chain sets a
 * null client id; null created time, notes and show flag; a null group id; null token parameters;
 * an Unknown format; and null receipt notes. The last constructor then passes type Refund to the
 * parent. After the parent's data, the parcel holds the amount and then the format name, read back
 * in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class RefundTransactionRequest extends TokenizableRefundTransactionRequest {
	public final Amount amount;
    /**
     * Non-final, unlike the amount, so it can be reassigned. A null value here is parceled as
     * Unknown.
     */
    public UCIFormat uciFormat;

	public static final Creator<RefundTransactionRequest> CREATOR = new Creator<RefundTransactionRequest>() {
		@Override
		public RefundTransactionRequest createFromParcel(Parcel in) {
			return new RefundTransactionRequest(in);
		}

		@Override
		public RefundTransactionRequest[] newArray(int size) {
			return new RefundTransactionRequest[size];
		}
	};
	
	/**
	 * super(in) consumes the parent's fields first. The amount and then the format string follow,
	 * in writeToParcel's order.
	 */
	public RefundTransactionRequest(Parcel in) {
		super(in);

		// A null amount written by writeParcelable comes back as null.
		amount = in.readParcelable(Amount.class.getClassLoader());
        // valueOf gets a valid name because the writer never writes null.
        uciFormat = UCIFormat.valueOf(in.readString());	
	}
	
	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String gpsLatitudeAtStart, String gpsLongitudeAtStart) {
		// Defaults the client transaction id to null.
		this(amount, null, gpsLatitudeAtStart, gpsLongitudeAtStart);
	}

	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart, String gpsLongitudeAtStart) {
	    // Defaults created time, transaction notes and the show-on-receipt flag to null.
	    this(amount, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, null, null, null);
	}
	
	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart,
									String gpsLongitudeAtStart, String createdTime, String transactionNotes, Boolean showNotesAndInvoiceOnReceipt) {
		// Defaults the transaction group id to null.
		this(amount, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, createdTime, transactionNotes, showNotesAndInvoiceOnReceipt, null);
	}

	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart,
                                    String gpsLongitudeAtStart, String createdTime, String transactionNotes,
                                    Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId) {
		// Defaults the token request parameters to null.
		this(amount, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, createdTime, transactionNotes,
                showNotesAndInvoiceOnReceipt, transactionGroupId, null);
	}

	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart,
                                    String gpsLongitudeAtStart, String createdTime, String transactionNotes,
                                    Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
                                    TokenRequestParameters tokenRequestParameters) {
		// Defaults the UCI format to Unknown.
		this(amount, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, transactionNotes, showNotesAndInvoiceOnReceipt, transactionGroupId,
                tokenRequestParameters, UCIFormat.Unknown);
	}

	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart,
                                    String gpsLongitudeAtStart, String createdTime, String transactionNotes,
                                    Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
                                    TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat) {
		// Defaults receipt notes to null. Example: RefundTransactionRequest(amount, lat, lng)
		// therefore leaves every optional field null except the format, which is Unknown.
		this(amount, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, transactionNotes, showNotesAndInvoiceOnReceipt, transactionGroupId,
                tokenRequestParameters, uciFormat, null);
	}

	/**
	 * Creates a RefundTransactionRequest object.
	 */
	public RefundTransactionRequest(Amount amount, String clientTransactionId, String gpsLatitudeAtStart,
									String gpsLongitudeAtStart, String createdTime, String transactionNotes,
									Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
									TokenRequestParameters tokenRequestParameters, UCIFormat uciFormat, String receiptNotes) {
		// The type is Refund, not the CreditRefund used by the card-reader refund request. Amount
		// and format are not forwarded but kept in this class.
		super(TransactionType.Refund, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
				createdTime, transactionNotes, showNotesAndInvoiceOnReceipt, transactionGroupId, tokenRequestParameters, receiptNotes);
		this.amount = amount;
        this.uciFormat = uciFormat;
	}
	
	/**
	 * Returns the transaction's amount.
	 */
	public Amount getAmount() {
		return this.amount;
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
	    // Parent data first, matching super(in) in the parcel constructor.
	    super.writeToParcel(dest, flags);

	    dest.writeParcelable(amount, flags);
        // A null format becomes Unknown, so a round trip returns Unknown instead of null.
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
	}


}
