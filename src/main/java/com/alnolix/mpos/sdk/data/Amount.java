/*
 * Mutable money record for one payment: a currency plus total, subtotal, tax, discount, tip and
 * surcharge as nullable Integers, and a discount description. Callers build it with a constructor
 * or chained setters. CREATOR and writeToParcel pass it between Android components as a
 * Parcelable, and toJSON turns it into a JSONObject. The parcel constructor and writeToParcel must
 * read and write the fields in the same order.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the amount to be processed in the payment workflow.
 */
public class Amount implements Serializable, Parcelable {
    /**
     * Currency code.
     */
    public String currency;
    /**
     * Total amount of the transaction.
     */
    public Integer total;
    /**
     * Amount of the transaction, exclusive of tax and tip.
     */
    public Integer subtotal;
    /**
     * Tax amount.
     */
    public Integer tax;
    /**
     * Nullable like the other amounts; no constructor or setter checks it against total or
     * subtotal.
     */
    public Integer discount;
    public String discountDescription;
    /**
     * Tip amount.
     */
    public Integer tip;
    /**
     * Surcharge amount.
     */
    public Integer surcharge = 0;


    /**
     * Android uses this to rebuild Amount objects from a Parcel; createFromParcel calls the parcel
     * constructor.
     */
    public static final Creator<Amount> CREATOR = new Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel source) {
            return new Amount(source);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them: currency, total, subtotal, tax,
     * discount, discountDescription, tip, surcharge. Changing one side alone shifts every later
     * value. readValue gives back null for an Integer that was written as null.
     */
    public Amount(Parcel parcel) {
        this.currency = parcel.readString();
        this.total = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.subtotal = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.tax = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.discount = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.discountDescription = parcel.readString();
        this.tip = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.surcharge = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * Shortcut for a bare total: new Amount("USD", 1000) gives total 1000, a null description, and
     * 0 for subtotal, tax, discount, tip and surcharge.
     */
    public Amount(String currency, Integer total) {
        this(currency, total, 0, 0, 0, null, 0, 0);
    }

    /**
     * Leaves surcharge at its field default of 0, because this form never assigns it.
     */
    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount, String discountDescription, Integer tip) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
    }

    /**
     * Full form that also sets surcharge, which may be passed as null here.
     */
    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount, String discountDescription, Integer tip, Integer surcharge) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
        this.surcharge = surcharge;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Currency code.
     */
    public String getCurrency() {
        return currency;
    }

    public Integer getDiscount() {
        return discount;
    }

    public String getDiscountDescription() {
        return discountDescription;
    }

    public Integer getSubtotal() {
        return subtotal;
    }

    /**
     * Surcharge amount.
     */
    public Integer getSurcharge() { return surcharge; }

    public Integer getTax() {
        return tax;
    }

    public Integer getTip() {
        return tip;
    }

    /**
     * Total amount of the transaction.
     */
    public Integer getTotal() {
        return total;
    }

    /**
     * Sets the currency for the amount.
     * @param currency The currency code.
     */
    public Amount setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    /**
     * Each setter returns this so calls chain, e.g. new Amount("USD",
     * 1000).setTax(80).setTip(150).
     */
    public Amount setDiscount(Integer discount) {
        this.discount = discount;
        return this;
    }

    public Amount setDiscountDescription(String discountDescription) {
        this.discountDescription = discountDescription;
        return this;
    }

    public Amount setSubtotal(Integer subtotal) {
        this.subtotal = subtotal;
        return this;
    }

    /**
     * Sets the surcharge amount.
     */
    public Amount setSurcharge(Integer surcharge) {
        this.surcharge = surcharge;
        return this;
    }

    public Amount setTax(Integer tax) {
        this.tax = tax;
        return this;
    }

    public Amount setTip(Integer tip) {
        this.tip = tip;
        return this;
    }

    /**
     * Sets the total amount of the transaction.
     */
    public Amount setTotal(Integer total) {
        this.total = total;
        return this;
    }

    /**
     * Builds a flat object whose keys match the field names. Android's JSONObject.put removes the
     * key when the value is null, so null fields are left out of the output rather than written as
     * JSON null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("currency", this.currency);
        obj.put("total", this.total);
        obj.put("subtotal", this.subtotal);
        obj.put("tax", this.tax);
        obj.put("discount", this.discount);
        obj.put("discountDescription", this.discountDescription);
        obj.put("tip", this.tip);
        obj.put("surcharge", this.surcharge);

        return obj;
    }

    /**
     * Strings go through writeString, and the nullable Integers through writeValue, which tags
     * each value's type so null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeValue(this.total);
        dest.writeValue(this.subtotal);
        dest.writeValue(this.tax);
        dest.writeValue(this.discount);
        dest.writeString(this.discountDescription);
        dest.writeValue(this.tip);
        dest.writeValue(this.surcharge);
    }

    /**
     * Prints one field per line, with null amounts shown as null.
     */
    @Override
    public String toString() {
        return "Amount{" + '\n' +
                " currency='" + currency + '\'' + '\n' +
                " total=" + total + '\n' +
                " subtotal=" + subtotal + '\n' +
                " tax=" + tax + '\n' +
                " discount=" + discount + '\n' +
                " discountDescription='" + discountDescription + '\'' + '\n' +
                " tip=" + tip + '\n' +
                " surcharge=" + surcharge +
                '}';
    }
}
