/*
 * Immutable product line item with a name, an Integer price, a note, an image string and an
 * Integer quantity, which can pass between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel handle the five fields in the same order, and CREATOR lets the
 * platform rebuild instances and arrays from a Parcel.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {
    public final String name;
    /**
     * Price and quantity are boxed Integers, so null is a possible value and is kept through
     * parceling.
     */
    public final Integer price;
    public final String note;
    public final String image;
    public final Integer quantity;

    public Product(String name, Integer price, String note, String image, Integer quantity) {
        this.name = name;
        this.price = price;
        this.note = note;
        this.image = image;
        this.quantity = quantity;
    }

    /**
     * The reads must follow exactly the order used by writeToParcel, because a Parcel carries no
     * field names.
     */
    public Product(Parcel in) {
        this.name = in.readString();
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.note = in.readString();
        this.image = in.readString();
        this.quantity = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeValue is used instead of writeInt so that a null Integer is written with a type
        // marker and read back as null.
        dest.writeValue(this.price);
        dest.writeString(this.note);
        dest.writeString(this.image);
        dest.writeValue(this.quantity);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Getter for Name
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for Price
     *
     * @return Price
     */
    public Integer getPrice() {
        return price;
    }

    /**
     * Getter for Note
     *
     * @return Note
     */
    public String getNote() {
        return note;
    }

    /**
     * Getter for Image
     *
     * @return Image
     */
    public String getImage() {
        return image;
    }

    /**
     * Getter for Quantity
     *
     * @return Quantity
     */
    public Integer getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        // The image is cut to its first 10 characters plus "..." only when it is longer than 10.
        // For example, a 25-character string prints as 10 characters and "...", a 10-character
        // string prints unchanged, and null prints as null.
        String abbreviatedImage = image != null ? image.length() > 10 ? image.substring(0, 10) + "..." : image : null;
        return "Product{\n" +
                " name='" + name + '\'' +
                "\n price=" + price +
                "\n note='" + note + '\'' +
                "\n image='" + abbreviatedImage + '\'' +
                "\n quantity=" + quantity +
                '}';
    }
}
