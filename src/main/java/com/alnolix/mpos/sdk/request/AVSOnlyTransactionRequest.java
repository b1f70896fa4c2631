/*
 * Carries an address-verification-only transaction request, with the transaction type fixed to
 * AVSOnly. It adds the AVS zip code, the AVS address and a UCI format to the base transaction
 * fields. Shorter constructors fill in defaults and delegate down to the fullest one. The object
 * crosses process boundaries as a Parcelable whose reading constructor mirrors writeToParcel field
 * for field.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.transaction.BaseTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

public class AVSOnlyTransactionRequest extends BaseTransaction {

	public static final Parcelable.Creator<AVSOnlyTransactionRequest> CREATOR
			= new Parcelable.Creator<AVSOnlyTransactionRequest>() {
		public AVSOnlyTransactionRequest createFromParcel(Parcel in) {
			return new AVSOnlyTransactionRequest(in);
		}

		public AVSOnlyTransactionRequest[] newArray(int size) {
			return new AVSOnlyTransactionRequest[size];
		}
	};

	public String avsZipCode;
	public String avsAddress;
	public UCIFormat uciFormat;

	/**
	 * Reads must follow the order of writeToParcel: superclass fields first, then the UCI format
	 * name, then the AVS zip code and address. valueOf throws on a name that is not a UCIFormat constant.
	 */
	public AVSOnlyTransactionRequest(Parcel in) {
		super(in);
		this.uciFormat = UCIFormat.valueOf(in.readString());
		this.avsZipCode = in.readString();
		this.avsAddress = in.readString();
	}

	/**
	 * Delegates with null notes; the next constructor then sets the UCI format to Unknown, and the
	 * one after sets the order number to null.
	 */
	public AVSOnlyTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String avsZipCode, String avsAddress) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, null, avsZipCode, avsAddress);
	}

	public AVSOnlyTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, String avsZipCode, String avsAddress) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, UCIFormat.Unknown, avsZipCode, avsAddress);
	}

	public AVSOnlyTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat, String avsZipCode, String avsAddress) {
		this(clientTransactionId, gpsLatitude, gpsLongitude, notes, uciFormat, avsZipCode, avsAddress, null);
	}

	public AVSOnlyTransactionRequest(String clientTransactionId, String gpsLatitude, String gpsLongitude, String notes, UCIFormat uciFormat, String avsZipCode, String avsAddress, String orderNumber) {
		// The three nulls leave the base-transaction parameters between the GPS longitude and the
		// notes unset.
		super(TransactionType.AVSOnly, clientTransactionId, gpsLatitude, gpsLongitude, null, null, null, notes, orderNumber);
		this.uciFormat = uciFormat;
		this.avsZipCode = avsZipCode;
		this.avsAddress = avsAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAvsAddress() {
		return avsAddress;
	}
	public String getAvsZipCode() {
		return avsZipCode;
	}

	public UCIFormat getUCIFormat() {
		return uciFormat;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A null format is written as Unknown so that valueOf in the reading constructor always
		// gets a constant name. A request built with a null format therefore comes back from a
		// parcel with Unknown, not null.
		UCIFormat format = uciFormat;
		if (format == null) {
			format = UCIFormat.Unknown;
		}
		dest.writeString(format.name());
		dest.writeString(avsZipCode);
		dest.writeString(avsAddress);
	}
}
