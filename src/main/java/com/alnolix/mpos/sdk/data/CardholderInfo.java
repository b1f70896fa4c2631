/*
 * Immutable set of cardholder contact details: name parts, email, phone and a postal address. The
 * constructor stores all ten Strings as given, with no checks, so any of them may be null or
 * empty.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Represents information related to the cardholder.
 */
public class CardholderInfo {
    public final String firstName;
    public final String lastName;
    public final String middleName;
    public final String email;
    public final String phone;
    public final String address1;
    public final String address2;
    public final String city;
    public final String state;
    public final String postalCode;


    /**
     * The order of arguments matters because all ten are Strings. Swapping city and state, for
     * example, still compiles but stores each value in the other's field.
     */
    public CardholderInfo(String firstName, String lastName, String middleName, String email, String phone, String address1, String address2, String city, String state, String postalCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.email = email;
        this.phone = phone;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
    }

    /**
     * Like every getter here, it returns the stored String unchanged, which may be null.
     */
    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    /**
     * Cardholder email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Cardholder first name.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Cardholder last name.
     */
    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    /**
     * Cardholder phone number.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Cardholder zip or postal code.
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Cardholder state.
     */
    public String getState() {
        return state;
    }

    /**
     * Prints one field per line, each value in single quotes, so a null field shows as 'null'. The
     * address and phone are printed in full.
     */
    @Override
    public String toString() {
        return "CardholderInfo{" + '\n' +
                " firstName='" + firstName + '\'' + '\n' +
                " lastName='" + lastName + '\'' + '\n' +
                " middleName='" + middleName + '\'' + '\n' +
                " email='" + email + '\'' + '\n' +
                " phone='" + phone + '\'' + '\n' +
                " address1='" + address1 + '\'' + '\n' +
                " address2='" + address2 + '\'' + '\n' +
                " city='" + city + '\'' + '\n' +
                " state='" + state + '\'' + '\n' +
                " postalCode='" + postalCode + '\'' +
                '}';
    }
}
