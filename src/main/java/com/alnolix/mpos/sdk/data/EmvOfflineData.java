/*
 * Holds the 28 string values of an EMV offline record and moves them between Android components
 * with a Parcel, into org.json, or into a readable string. The fields are declared alphabetically,
 * but the constructor, the Parcel constructor, writeToParcel and toJSON all use a second, shared
 * order that ends with declineCode, declineStatement and avsResults. Adding a field means adding
 * it at the same position in all four places. writeToParcel and the Parcel constructor in
 * particular must agree, because every value is a String and a mismatch shifts data silently.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvOfflineData implements Parcelable {
    /**
     * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
     * newArray only sizes an empty array.
     */
    public static final Creator<EmvOfflineData> CREATOR = new Creator<EmvOfflineData>() {
        @Override
        public EmvOfflineData createFromParcel(Parcel parcel) {
            return new EmvOfflineData(parcel);
        }

        @Override
        public EmvOfflineData[] newArray(int i) {
            return new EmvOfflineData[i];
        }
    };
    /**
     * These fields are declared in alphabetical order. Parceling and construction use a different
     * order, which is the one to follow when editing.
     */
    public final String aip;
    public final String appCryptogram;
    public final String arc;
    public final String atc;
    public final String auc;
    public final String avsResults;
    public final String cid;
    public final String cvmResults;
    /**
     * declineCode, declineStatement and avsResults are declared alphabetically here. In the
     * constructor and in the Parcel order they come last, after valCode.
     */
    public final String declineCode;
    public final String declineStatement;
    public final String iacDefault;
    public final String iacDenial;
    public final String iacOnline;
    public final String iad;
    public final String mid;
    public final String panSeqNum;
    public final String rewards;
    public final String tacDefault;
    public final String tacDenial;
    public final String tacOnline;
    public final String tcc;
    public final String tid;
    public final String trnCurrencyCode;
    public final String trnRef;
    public final String tsi;
    public final String tvr;
    public final String upn;
    public final String valCode;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes 28 positional String arguments in the shared serialization order. The compiler cannot
     * catch two swapped arguments. For example, passing avsResults in declineCode's slot compiles
     * and stores each value in the other's field. Values are kept as given, including nulls.
     */
    public EmvOfflineData(String aip, String appCryptogram, String arc, String atc, String auc, String cid, String cvmResults, String iacDefault, String iacDenial, String iacOnline, String iad, String mid, String panSeqNum, String rewards, String tacDefault, String tacDenial, String tacOnline, String tcc, String tid, String trnCurrencyCode, String trnRef, String tsi, String tvr, String upn, String valCode, String declineCode, String declineStatement, String avsResults) {
        this.aip = aip;
        this.appCryptogram = appCryptogram;
        this.arc = arc;
        this.atc = atc;
        this.auc = auc;
        this.cid = cid;
        this.cvmResults = cvmResults;
        this.iacDefault = iacDefault;
        this.iacDenial = iacDenial;
        this.iacOnline = iacOnline;
        this.iad = iad;
        this.mid = mid;
        this.panSeqNum = panSeqNum;
        this.rewards = rewards;
        this.tacDefault = tacDefault;
        this.tacDenial = tacDenial;
        this.tacOnline = tacOnline;
        this.tcc = tcc;
        this.tid = tid;
        this.trnCurrencyCode = trnCurrencyCode;
        this.trnRef = trnRef;
        this.tsi = tsi;
        this.tvr = tvr;
        this.upn = upn;
        this.valCode = valCode;
        this.declineCode = declineCode;
        this.declineStatement = declineStatement;
        this.avsResults = avsResults;
    }

    /**
     * Reads the 28 strings in exactly the sequence writeToParcel writes them. Parcel.readString
     * returns null for a value written as null, so null fields survive the round trip.
     */
    public EmvOfflineData(Parcel parcel) {
        this.aip = parcel.readString();
        this.appCryptogram = parcel.readString();
        this.arc = parcel.readString();
        this.atc = parcel.readString();
        this.auc = parcel.readString();
        this.cid = parcel.readString();
        this.cvmResults = parcel.readString();
        this.iacDefault = parcel.readString();
        this.iacDenial = parcel.readString();
        this.iacOnline = parcel.readString();
        this.iad = parcel.readString();
        this.mid = parcel.readString();
        this.panSeqNum = parcel.readString();
        this.rewards = parcel.readString();
        this.tacDefault = parcel.readString();
        this.tacDenial = parcel.readString();
        this.tacOnline = parcel.readString();
        this.tcc = parcel.readString();
        this.tid = parcel.readString();
        this.trnCurrencyCode = parcel.readString();
        this.trnRef = parcel.readString();
        this.tsi = parcel.readString();
        this.tvr = parcel.readString();
        this.upn = parcel.readString();
        this.valCode = parcel.readString();
        this.declineCode = parcel.readString();
        this.declineStatement = parcel.readString();
        this.avsResults = parcel.readString();
    }

    public String getAip() {
        return this.aip;
    }

    public String getAppCryptogram() {
        return this.appCryptogram;
    }

    public String getArc() {
        return this.arc;
    }

    public String getAtc() {
        return this.atc;
    }

    public String getAuc() {
        return this.auc;
    }

    public String getAvsResults() {
        return this.avsResults;
    }

    public String getCid() {
        return this.cid;
    }

    public String getCvmResults() {
        return this.cvmResults;
    }

    public String getDeclineCode() {
        return this.declineCode;
    }

    public String getDeclineStatement() {
        return this.declineStatement;
    }

    public String getIacDefault() {
        return this.iacDefault;
    }

    public String getIacDenial() {
        return this.iacDenial;
    }

    public String getIacOnline() {
        return this.iacOnline;
    }

    public String getIad() {
        return this.iad;
    }

    public String getMid() {
        return this.mid;
    }

    public String getPanSeqNum() {
        return this.panSeqNum;
    }

    public String getRewards() {
        return this.rewards;
    }

    public String getTacDefault() {
        return this.tacDefault;
    }

    public String getTacDenial() {
        return this.tacDenial;
    }

    public String getTacOnline() {
        return this.tacOnline;
    }

    public String getTcc() {
        return this.tcc;
    }

    public String getTid() {
        return this.tid;
    }

    public String getTrnCurrencyCode() {
        return this.trnCurrencyCode;
    }

    public String getTrnRef() {
        return this.trnRef;
    }

    public String getTsi() {
        return this.tsi;
    }

    public String getTvr() {
        return this.tvr;
    }

    public String getUpn() {
        return this.upn;
    }

    public String getValCode() {
        return this.valCode;
    }

    /**
     * The JSON keys are the field names unchanged. Android's JSONObject.put removes a key whose
     * value is null, so null fields are missing from the object rather than present as JSON null.
     * Consumers must treat an absent key as null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("aip", this.aip);
        jSONObject.put("appCryptogram", this.appCryptogram);
        jSONObject.put("arc", this.arc);
        jSONObject.put("atc", this.atc);
        jSONObject.put("auc", this.auc);
        jSONObject.put("cid", this.cid);
        jSONObject.put("cvmResults", this.cvmResults);
        jSONObject.put("iacDefault", this.iacDefault);
        jSONObject.put("iacDenial", this.iacDenial);
        jSONObject.put("iacOnline", this.iacOnline);
        jSONObject.put("iad", this.iad);
        jSONObject.put("mid", this.mid);
        jSONObject.put("panSeqNum", this.panSeqNum);
        jSONObject.put("rewards", this.rewards);
        jSONObject.put("tacDefault", this.tacDefault);
        jSONObject.put("tacDenial", this.tacDenial);
        jSONObject.put("tacOnline", this.tacOnline);
        jSONObject.put("tcc", this.tcc);
        jSONObject.put("tid", this.tid);
        jSONObject.put("trnCurrencyCode", this.trnCurrencyCode);
        jSONObject.put("trnRef", this.trnRef);
        jSONObject.put("tsi", this.tsi);
        jSONObject.put("tvr", this.tvr);
        jSONObject.put("upn", this.upn);
        jSONObject.put("valCode", this.valCode);
        jSONObject.put("declineCode", this.declineCode);
        jSONObject.put("declineStatement", this.declineStatement);
        jSONObject.put("avsResults", this.avsResults);
        return jSONObject;
    }

    /**
     * Writes one value per line. mid, panSeqNum, tacDefault, tcc and tvr are appended without the
     * surrounding quotes the other values get, so the text is meant for reading rather than
     * parsing back.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EmvOfflineData{");
        sb.append("\n aip='").append(this.aip).append('\'');
        sb.append("\n appCryptogram='").append(this.appCryptogram).append('\'');
        sb.append("\n arc='").append(this.arc).append('\'');
        sb.append("\n atc='").append(this.atc).append('\'');
        sb.append("\n auc='").append(this.auc).append('\'');
        sb.append("\n cid='").append(this.cid).append('\'');
        sb.append("\n cvmResults='").append(this.cvmResults).append('\'');
        sb.append("\n iacDefault='").append(this.iacDefault).append('\'');
        sb.append("\n iacDenial='").append(this.iacDenial).append('\'');
        sb.append("\n iacOnline='").append(this.iacOnline).append('\'');
        sb.append("\n iad='").append(this.iad).append('\'');
        sb.append("\n mid=").append(this.mid);
        sb.append("\n panSeqNum=").append(this.panSeqNum);
        sb.append("\n rewards='").append(this.rewards).append('\'');
        sb.append("\n tacDefault=").append(this.tacDefault);
        sb.append("\n tacDenial='").append(this.tacDenial).append('\'');
        sb.append("\n tacOnline='").append(this.tacOnline).append('\'');
        sb.append("\n tcc=").append(this.tcc);
        sb.append("\n tid='").append(this.tid).append('\'');
        sb.append("\n trnCurrencyCode='").append(this.trnCurrencyCode).append('\'');
        sb.append("\n trnRef='").append(this.trnRef).append('\'');
        sb.append("\n tsi='").append(this.tsi).append('\'');
        sb.append("\n tvr=").append(this.tvr);
        sb.append("\n upn='").append(this.upn).append('\'');
        sb.append("\n valCode='").append(this.valCode).append('\'');
        sb.append("\n declineCode='").append(this.declineCode).append('\'');
        sb.append("\n declineStatement='").append(this.declineStatement).append('\'');
        sb.append("\n avsResults='").append(this.avsResults).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The flags argument is not used, because only strings are written. Parcel.writeString accepts
     * null, which the matching readString restores as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.aip);
        parcel.writeString(this.appCryptogram);
        parcel.writeString(this.arc);
        parcel.writeString(this.atc);
        parcel.writeString(this.auc);
        parcel.writeString(this.cid);
        parcel.writeString(this.cvmResults);
        parcel.writeString(this.iacDefault);
        parcel.writeString(this.iacDenial);
        parcel.writeString(this.iacOnline);
        parcel.writeString(this.iad);
        parcel.writeString(this.mid);
        parcel.writeString(this.panSeqNum);
        parcel.writeString(this.rewards);
        parcel.writeString(this.tacDefault);
        parcel.writeString(this.tacDenial);
        parcel.writeString(this.tacOnline);
        parcel.writeString(this.tcc);
        parcel.writeString(this.tid);
        parcel.writeString(this.trnCurrencyCode);
        parcel.writeString(this.trnRef);
        parcel.writeString(this.tsi);
        parcel.writeString(this.tvr);
        parcel.writeString(this.upn);
        parcel.writeString(this.valCode);
        parcel.writeString(this.declineCode);
        parcel.writeString(this.declineStatement);
        parcel.writeString(this.avsResults);
    }
}
