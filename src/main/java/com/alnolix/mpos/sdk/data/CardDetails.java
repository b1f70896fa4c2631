/*
 * Immutable pair of a cardholder name and a card number that is already redacted; nothing here
 * redacts the number, it is stored and returned as given.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Cardholder details
 */
public class CardDetails {

    public final String cardholderName;
    public final String redactedCardNumber;

    public CardDetails(String cardholderName, String redactedCardNumber) {
        this.cardholderName = cardholderName;
        this.redactedCardNumber = redactedCardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    @Override
    public String toString() {
        return "CardDetails{" +
                "cardholderName='" + cardholderName + '\'' +
                ", redactedCardNumber='" + redactedCardNumber +
                '}';
    }
}
