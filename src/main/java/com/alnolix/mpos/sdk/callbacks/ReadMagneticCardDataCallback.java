package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.CardDetails;

/**
 * Cardholder name and redacted number read from a swiped card.
 */
public interface ReadMagneticCardDataCallback {
    void done(Integer responseCode, CardDetails cardDetails);
}
