package com.alnolix.mpos.sdk.data;

/**
 * Class representing the login session for a given user
 */
public class Session {
    /**
     * Both values are kept exactly as received. The expiration string is never parsed or compared
     * with the clock in this class.
     */
    public final String sessionToken;
    public final String expirationDate;

    /**
     * Class representing the login session for a given user
     * @param sessionToken String representing the user's valid session token
     * @param expirationDate String representing when session token becomes invalid in UTC timestamp format
     */
    public Session(String sessionToken, String expirationDate) {
        this.sessionToken = sessionToken;
        this.expirationDate = expirationDate;
    }

    /**
     * Method that returns String representing when session token becomes invalid in UTC timestamp format
     * @return String representing when session token becomes invalid in UTC timestamp format
     */
    public String getExpiresTime() {
        // The getter name differs from the field name; it returns expirationDate.
        return expirationDate;
    }

    /**
     * Method that returns a String representing the user's valid session token
     * @return String representing the user's valid session token
     */
    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public String toString() {
        return "Session{" +
                "sessionToken='" + sessionToken + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                '}';
    }
}
