package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.CardDetails;

/**
 * Cardholder name and redacted number read from the card.
 */
public interface GetCardDetailsCallback {
    void done(Integer responseCode, CardDetails cardDetails);
}
