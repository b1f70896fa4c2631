/*
 * Builds a balance inquiry request, typed BalanceInquiry, that adds only a UCI format to the base
 * transaction. Each shorter constructor supplies one default and calls the next: notes null, then
 * format Unknown, then order number null. The last constructor in the chain calls the superclass.
 * Parcel reading and writing follow the same order: superclass fields first, then the format's
 * constant name.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class BalanceInquiryTransactionRequest extends BaseTransaction {

	public static final Parcelable.Creator<BalanceInquiryTransactionRequest> CREATOR
			= new Parcelable.Creator<BalanceInquiryTransactionRequest>() {
		public BalanceInquiryTransactionRequest createFromParcel(Parcel in) {
			return new BalanceInquiryTransactionRequest(in);
		}

		public BalanceInquiryTransactionRequest[] newArray(int size) {
			return new BalanceInquiryTransactionRequest[size];
		}
	};

	public UCIFormat uciFormat;

	public BalanceInquiryTransactionRequest(Parcel in) {
		super(in);
		// valueOf throws IllegalArgumentException for a name that is not a UCIFormat constant and
		// NullPointerException for null. writeToParcel below never writes null.
		this.uciFormat = UCIFormat.valueOf(in.readString());
	}

	public BalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, null);
	}

	public BalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, UCIFormat.Unknown);
	}

	public BalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, uciFormat, null);
	}

	public BalanceInquiryTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat, String orderNumber) {
		super(TransactionType.BalanceInquiry, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null, notes, orderNumber);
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
		// Falling back to Unknown keeps a null field from failing when name() is called.
		UCIFormat format = uciFormat;
		if (format == null) {
			format = UCIFormat.Unknown;
		}
		dest.writeString(format.name());
	}
}
