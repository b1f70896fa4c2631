/*
 * Immutable deep-link reply settings: whether replies are on, the callback URL and secret, how the
 * reply is sent, and which single piece of cardholder data may be included. Both enums put UNKNOWN
 * first.
 */
package com.alnolix.mpos.sdk.data;

public final class DeeplinkConfiguration {

    public enum PiiData {
        UNKNOWN,
        CARDHOLDERNAME,
        REDACTEDCARDNUMBER;
    }
    public enum ReplyStrategy {
        UNKNOWN,
        POSTCALLBACKURL,
        QUERYSTRINGCALLBACKURL,
        NATIVEAPP;
    }

    public final Boolean enabled;
    public final String callbackUrl;
    public final String callbackSecret;
    public final ReplyStrategy replyStrategy;
    public final PiiData singularPiiDataToInclude;

    /**
     * Stores each value as given, with no checks on the URL, the secret or the null values.
     */
    public DeeplinkConfiguration(Boolean enabled, String callbackUrl, String callbackSecret, ReplyStrategy replyStrategy, PiiData singularPiiDataToInclude) {
        this.enabled = enabled;
        this.callbackUrl = callbackUrl;
        this.callbackSecret = callbackSecret;
        this.replyStrategy = replyStrategy;
        this.singularPiiDataToInclude = singularPiiDataToInclude;
    }

    public String getCallbackSecret() {
        return callbackSecret;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public ReplyStrategy getReplyStrategy() {
        return replyStrategy;
    }

    public PiiData getSingularPiiDataToInclude() {
        return singularPiiDataToInclude;
    }

    /**
     * Unboxes enabled, so a null value throws NullPointerException.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * callbackSecret is left out of this string, so logging the object does not print the secret.
     */
    @Override
    public String toString() {
        return "DeeplinkConfiguration{" +
                "enabled=" + enabled +
                ", callbackUrl=" + callbackUrl +
                ", replyStrategy=" + replyStrategy +
                ", singularPiiDataToInclude=" + singularPiiDataToInclude +
                '}';
    }
}
