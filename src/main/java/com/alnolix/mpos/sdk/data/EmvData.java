/*
 * Carries the application-level values of an EMV card read together with a nested EmvOfflineData,
 * and supports three outputs: Android Parcel, org.json object and a multi-line string. Parcel
 * round-trips depend on writeToParcel and the Parcel constructor using the same sequence: five
 * strings, then the nested parcelable. toJSON and toString both call into emvOfflineData, so both
 * need it to be non-null.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvData implements Parcelable {
    /**
     * Android looks up this static field to rebuild instances from a Parcel. It hands the Parcel
     * to the Parcel constructor, and newArray only allocates an empty array of the requested size.
     */
    public static final Creator<EmvData> CREATOR = new Creator<EmvData>() {
        @Override
        public EmvData createFromParcel(Parcel parcel) {
            return new EmvData(parcel);
        }

        @Override
        public EmvData[] newArray(int i) {
            return new EmvData[i];
        }
    };
    public final String appIdentifier;
    public final String appLabel;
    public final String appPreferredName;
    public final String cryptogramType;
    public final EmvOfflineData emvOfflineData;
    public final String pinStatement;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parameter order puts appPreferredName before appLabel, which is not the order of the
     * field declarations. The Parcel layout follows the parameter order.
     */
    public EmvData(String appIdentifier, String appPreferredName, String appLabel, String cryptogramType, String pinStatement, EmvOfflineData emvOfflineData) {
        this.appIdentifier = appIdentifier;
        this.appPreferredName = appPreferredName;
        this.appLabel = appLabel;
        this.cryptogramType = cryptogramType;
        this.pinStatement = pinStatement;
        this.emvOfflineData = emvOfflineData;
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Swapping either side moves
     * values into the wrong fields without any error, because all five are strings. The nested
     * object is read with its own class loader so its CREATOR can be found.
     */
    public EmvData(Parcel parcel) {
        this.appIdentifier = parcel.readString();
        this.appPreferredName = parcel.readString();
        this.appLabel = parcel.readString();
        this.cryptogramType = parcel.readString();
        this.pinStatement = parcel.readString();
        this.emvOfflineData = (EmvOfflineData) parcel.readParcelable(EmvOfflineData.class.getClassLoader());
    }

    public String getAppIdentifier() {
        return this.appIdentifier;
    }

    public String getAppLabel() {
        return this.appLabel;
    }

    public String getAppPreferredName() {
        return this.appPreferredName;
    }

    public String getCryptogramType() {
        return this.cryptogramType;
    }

    public EmvOfflineData getEmvOfflineData() {
        return this.emvOfflineData;
    }

    public String getPinStatement() {
        return this.pinStatement;
    }

    /**
     * Uses longer JSON keys than the field names, for example appIdentifier becomes
     * applicationIdentifier. Android's JSONObject.put removes the key when the value is null, so
     * null strings are left out of the output rather than written as null. A null emvOfflineData
     * throws NullPointerException here.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("applicationIdentifier", this.appIdentifier);
        jSONObject.put("applicationPreferredName", this.appPreferredName);
        jSONObject.put("applicationLabel", this.appLabel);
        jSONObject.put("cryptogramType", this.cryptogramType);
        jSONObject.put("pinStatement", this.pinStatement);
        jSONObject.put("emvOfflineData", this.emvOfflineData.toJSON());
        return jSONObject;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EmvData{");
        sb.append("\n applicationIdentifier='").append(this.appIdentifier).append('\'');
        sb.append("\n applicationPreferredName='").append(this.appPreferredName).append('\'');
        sb.append("\n applicationLabel='").append(this.appLabel).append('\'');
        sb.append("\n cryptogramType='").append(this.cryptogramType).append('\'');
        sb.append("\n pinStatement='").append(this.pinStatement).append('\'');
        // Calls emvOfflineData.toString() directly, so this method also needs a non-null
        // emvOfflineData.
        sb.append("\n emvOfflineData='").append(this.emvOfflineData.toString());
        sb.append('}');
        return sb.toString();
    }

    /**
     * The nested object is written last, with the same flags passed on, to match the read order in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.appIdentifier);
        parcel.writeString(this.appPreferredName);
        parcel.writeString(this.appLabel);
        parcel.writeString(this.cryptogramType);
        parcel.writeString(this.pinStatement);
        parcel.writeParcelable(this.emvOfflineData, i);
    }
}
