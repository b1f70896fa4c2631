/*
 * Builds a credit balance inquiry request, typed CreditBalanceInquiry, that adds only a UCI format
 * to the base transaction. Its constructors chain down to the superclass call with notes set to
 * null, then the format to Unknown, then the order number to null. The format crosses a Parcel as
 * its constant name after the superclass fields. A null format is written as Unknown, so it reads
 * back as Unknown rather than null.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class CreditBalanceInquiryTransactionRequest extends BaseTransaction {
	public static final Parcelable.Creator<CreditBalanceInquiryTransactionRequest> CREATOR
			= new Parcelable.Creator<CreditBalanceInquiryTransactionRequest>() {
		public CreditBalanceInquiryTransactionRequest createFromParcel(Parcel in) {
			return new CreditBalanceInquiryTransactionRequest(in);
		}

		public CreditBalanceInquiryTransactionRequest[] newArray(int size) {
			return new CreditBalanceInquiryTransactionRequest[size];
		}
	};

	public UCIFormat uciFormat;

	public CreditBalanceInquiryTransactionRequest(Parcel in) {
		super(in);
		// valueOf throws IllegalArgumentException for a name that is not a UCIFormat constant, and
		// NullPointerException for null.
		this.uciFormat = UCIFormat.valueOf(in.readString());
	}

	public CreditBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, null);
	}

	public CreditBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, UCIFormat.Unknown);
	}

	public CreditBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, uciFormat, null);
	}

	public CreditBalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat, String orderNumber) {
		// The three nulls leave the base-transaction parameters between the GPS longitude and the
		// notes unset, as in the other inquiry requests.
		super(TransactionType.CreditBalanceInquiry, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null, notes, orderNumber);
		this.uciFormat = uciFormat;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public UCIFormat getUCIFormat() {
		return uciFormat;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		UCIFormat format = uciFormat;
		if (format == null) {
			format = UCIFormat.Unknown;
		}
		dest.writeString(format.name());
	}
}
