package com.alnolix.mpos.sdk.utils;

/**
 * Collects the status code and body of a server answer while a request task reads it.
 */
public class MCMResponseBuilder {
    public int responseCode;
    public String response;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public MCMResponse createServerResponse() {
        return new MCMResponse(responseCode, response);
    }
}
