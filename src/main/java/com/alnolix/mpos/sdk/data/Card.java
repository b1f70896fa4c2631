package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.POSEntryMode;

/**
 * Represents a credit card.
 */
public class Card implements Parcelable {

    /**
     * Account number from the credit card.
     */
    public final String cardNumber;
    /**
     * Expiration date from the credit card.
     */
    public final String cardExpirationDate;
    /**
     * Address Verification Service code from the credit card.
     */
    public final String cardAVS;
    /**
     * CVV from the credit card (Also known as Card Verification Value or Card Verification Code).
     */
    public final String cardCVV;
    /**
     * How the card was entered into the system (swipe, manual, emv, etc).
     */
    public final POSEntryMode entryMode;

    /**
     * Constructor for the card object
     * @param cardNumber Account number from the credit card.
     * @param cardExpirationDate Expiration date from the credit card.
     * @param cardAVS Address Verification Service code from the credit card.
     * @param cardCVV CVV from the credit card (Also known as Card Verification Value or Card Verification Code).
     * @param entryMode how the card was entered into the system (swipe, manual, emv, etc)
     */
    public Card(String cardNumber, String cardExpirationDate, String cardAVS, String cardCVV, POSEntryMode entryMode) {
        this.cardNumber = cardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.cardAVS = cardAVS;
        this.cardCVV = cardCVV;
        this.entryMode = entryMode;
    }

    /**
     * Mirror of writeToParcel: four strings in field order, then the entry mode as an int.
     */
    public Card(Parcel parcel) {
        this.cardNumber = parcel.readString();
        this.cardExpirationDate = parcel.readString();
        this.cardAVS = parcel.readString();
        this.cardCVV = parcel.readString();
        int index = parcel.readInt();
        // -1 stands for a null entry mode. Any other value indexes POSEntryMode.values(), so the
        // enum's declaration order is part of the parcel format. Reordering or inserting constants
        // makes a written index decode to a different mode, and an index past the end throws
        // ArrayIndexOutOfBoundsException.
        this.entryMode = (index == -1 ? null : POSEntryMode.values()[index]);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Address Verification Service code from the credit card.
     */
    public String getCardAVS() {
        return cardAVS;
    }

    /**
     * The CVV from the credit card (Also known as Card Verification Value or Card Verification
     * Code).
     */
    public String getCardCVV() {
        return cardCVV;
    }

    /**
     * Expiration date from the credit card.
     */
    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    /**
     * Account number from the credit card.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Gets how the card was entered into the system (swipe, manual, emv, etc).
     */
    public POSEntryMode getPOSEntryMode() {
        return entryMode;
    }

    /**
     * Parcelable factory; delegates to the Parcel constructor.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cardNumber);
        dest.writeString(this.cardExpirationDate);
        dest.writeString(this.cardAVS);
        dest.writeString(this.cardCVV);
        // Writes the ordinal rather than the name. -1 is reserved for null and lies outside every
        // valid ordinal.
        dest.writeInt(this.entryMode == null ? -1 : this.entryMode.ordinal());

    }

    @Override
    public String toString() {
        return "Card{" +
                "cardNumber=" + (cardNumber == null ? "null" : "'****'") +
                ", cardExpirationDate=" + (cardExpirationDate == null ? "null" : "'**'") +
                ", cardAVS='" + cardAVS + '\'' +
                ", cardCVV=" + (cardCVV == null ? "null" : "'***'") +
                ", entryMode=" + entryMode +
                '}';
    }
}
