/*
 * Carries three strings, a merchant ID, a mobile token and a VAS payload, and sends them through a
 * Parcel: writeToParcel writes them and the CREATOR rebuilds the object with the Parcel
 * constructor.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VasData implements Parcelable {
	public final String merchantID;
	public final String mobileToken;
	public final String vasData;

	public VasData(String merchantID, String mobileToken, String vasData) {
		this.merchantID = merchantID;
		this.mobileToken =  mobileToken;
		this.vasData = vasData;
	}

	/**
	 * Reads the strings in the order writeToParcel writes them; reordering either side shifts
	 * every value into the wrong field.
	 */
	public VasData(Parcel in) {
		merchantID = in.readString();
		mobileToken = in.readString();
		vasData = in.readString();
	}

	public static final Creator<VasData> CREATOR = new Creator<VasData>() {
		@Override
		public VasData createFromParcel(Parcel in) {
			return new VasData(in);
		}

		@Override
		public VasData[] newArray(int size) {
			return new VasData[size];
		}
	};

	public String getMerchantID() {
		return merchantID;
	}

	public String getMobileToken() {
		return mobileToken;
	}

	public String getVasData() {
		return vasData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(merchantID);
		dest.writeString(mobileToken);
		dest.writeString(vasData);
	}

	@Override
	public String toString() {
		// Puts each field on its own line.
		return  "VasData{" +
				"\n merchantID='" + merchantID + '\'' +
				"\n mobileToken='" + mobileToken + '\'' +
				"\n vasData='" + vasData + '\'' +
				'}';
	}
}
