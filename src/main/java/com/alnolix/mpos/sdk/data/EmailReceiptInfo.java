/*
 * Holds the contact, branding and address details that go with an email receipt, as public mutable
 * fields that can also be read and changed through getters and setters. There are three
 * constructors of increasing length. The two shorter ones forward to the next longer one and pass
 * null for whatever they do not take, so every path ends in the 15-argument constructor. toString
 * renders every field for logging.
 */
package com.alnolix.mpos.sdk.data;

public class EmailReceiptInfo {
    /**
     * Every field is public and also has a setter, so direct assignment and the setter change the
     * same state. Nothing here checks a value, and any field may be null.
     */
    public String emailAddress;
    public String merchantMessage;
    public String phoneNumber;
    public String twitterUrl;
    public String instagramUrl;
    public String facebookUrl;
    public String logoBase64;
    public String websiteUrl;
    public String businessName;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String country;
    public String postalCode;

    /**
     * Forwards to the 14-argument form with null for businessName and all six address fields. That
     * form then also passes null for instagramUrl, so an object built here has eight null fields.
     */
    public EmailReceiptInfo(String emailAddress, String merchantMessage, String phoneNumber, String twitterUrl, String facebookUrl, String logoBase64, String websiteUrl) {
        this(emailAddress, merchantMessage, phoneNumber, twitterUrl, facebookUrl, logoBase64, websiteUrl, null, null, null, null, null, null, null);
    }

    /**
     * Inserts null for instagramUrl as the sixth argument, between facebookUrl and logoBase64.
     * Every parameter is a String, so a shifted argument still compiles but lands in the wrong
     * field.
     */
    public EmailReceiptInfo(String emailAddress, String merchantMessage, String phoneNumber, String twitterUrl, String facebookUrl, String logoBase64, String websiteUrl, String businessName, String address1, String address2, String city, String state, String country, String postalCode) {
        this(emailAddress, merchantMessage, phoneNumber, twitterUrl, facebookUrl, null, logoBase64, websiteUrl, businessName, address1, address2, city, state, country, postalCode);
    }

    /**
     * The parameter order (twitterUrl, facebookUrl, instagramUrl) differs from the field
     * declaration order (twitterUrl, instagramUrl, facebookUrl). Callers must follow this
     * signature, not the field list. Each value is stored as given.
     */
    public EmailReceiptInfo(String emailAddress, String merchantMessage, String phoneNumber, String twitterUrl, String facebookUrl, String instagramUrl, String logoBase64, String websiteUrl, String businessName, String address1, String address2, String city, String state, String country, String postalCode) {
        this.emailAddress = emailAddress;
        this.merchantMessage = merchantMessage;
        this.phoneNumber = phoneNumber;
        this.twitterUrl = twitterUrl;
        this.instagramUrl = instagramUrl;
        this.facebookUrl = facebookUrl;
        this.logoBase64 = logoBase64;
        this.websiteUrl = websiteUrl;
        this.businessName = businessName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
    }

    public String getAddress1() {
        return this.address1;
    }

    public String getAddress2() {
        return this.address2;
    }

    public String getBusinessName() {
        return this.businessName;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public String getFacebookUrl() {
        return this.facebookUrl;
    }

    public String getInstagramUrl() {
        return this.instagramUrl;
    }

    public String getLogoBase64() {
        return this.logoBase64;
    }

    public String getMerchantMessage() {
        return this.merchantMessage;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getState() {
        return this.state;
    }

    /**
     * Unlike the other accessors, this getter and its setter spell URL in capitals, while the
     * field is twitterUrl. Reflection or bean tooling that derives property names from accessors
     * will therefore see a different name than the field.
     */
    public String getTwitterURL() {
        return this.twitterUrl;
    }

    public String getWebsiteUrl() {
        return this.websiteUrl;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public void setInstagramUrl(String instagramUrl) {
        this.instagramUrl = instagramUrl;
    }

    public void setLogoBase64(String logoBase64) {
        this.logoBase64 = logoBase64;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTwitterURL(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    /**
     * Wraps each value in single quotes, so a null field appears as 'null'. logoBase64 is appended
     * in full, so the length of the output grows with the length of the logo string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EmailReceiptInfo{");
        sb.append("emailAddress='").append(this.emailAddress).append('\'');
        sb.append(", merchantMessage='").append(this.merchantMessage).append('\'');
        sb.append(", phoneNumber='").append(this.phoneNumber).append('\'');
        sb.append(", twitterURL='").append(this.twitterUrl).append('\'');
        sb.append(", instagramURL='").append(this.instagramUrl).append('\'');
        sb.append(", facebookUrl='").append(this.facebookUrl).append('\'');
        sb.append(", logoBase64='").append(this.logoBase64).append('\'');
        sb.append(", websiteUrl='").append(this.websiteUrl).append('\'');
        sb.append(", businessName='").append(this.businessName).append('\'');
        sb.append(", address1='").append(this.address1).append('\'');
        sb.append(", address2='").append(this.address2).append('\'');
        sb.append(", city='").append(this.city).append('\'');
        sb.append(", state='").append(this.state).append('\'');
        sb.append(", country='").append(this.country).append('\'');
        sb.append(", postalCode='").append(this.postalCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
