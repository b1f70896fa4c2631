/*
 * Wraps either an HTTP status code with its body, or, for a failed request, a local code in the
 * 9994–9999 range chosen by exception type, paired with a null body.
 */
package com.alnolix.mpos.sdk.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Holds the result of an HTTP request. An exception is not rethrown but mapped
 * to one of the error codes below.
 */
public class MCMResponse {

    /**
     * The local codes lie above the three-digit range of HTTP statuses, so they cannot be mistaken
     * for a real server reply.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_SERVER_TIME_OUT = 9999;
    public static final int HTTP_MALFORMED_URL = 9998;
    public static final int HTTP_INVALID_SSL_CERTIFICATE = 9997;
    public static final int HTTP_PROTOCOL_EXCEPTION = 9996;
    public static final int HTTP_IO_EXCEPTION = 9995;
    public static final int HTTP_CONNECTION_EXCEPTION = 9994;

    public final String response;
    public final int responseCode;

    public MCMResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    /**
     * Branch order matters: MalformedURLException, SocketTimeoutException and
     * SSLHandshakeException are all IOExceptions, so they must be matched before the general
     * IOException branch.
     */
    public MCMResponse(Exception e) {
        if (e instanceof MalformedURLException) {
            this.responseCode = HTTP_MALFORMED_URL;
        } else if (e instanceof SocketTimeoutException) {
            this.responseCode = HTTP_SERVER_TIME_OUT;
        } else if (e instanceof SSLHandshakeException) {
            this.responseCode = HTTP_INVALID_SSL_CERTIFICATE;
        } else if (e instanceof IOException && !(e instanceof ProtocolException)) {
            this.responseCode = HTTP_IO_EXCEPTION;
        } else if (e instanceof IllegalStateException || !(e instanceof ProtocolException)) {
            this.responseCode = HTTP_CONNECTION_EXCEPTION;
        } else {
            this.responseCode = HTTP_PROTOCOL_EXCEPTION;
        }
        this.response = null;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
