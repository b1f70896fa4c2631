/*
 * Keyed token enrollment request taken through the card reader and meant to be stored for later
 * upload. It adds no fields and no behaviour of its own, and its parent class handles everything.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * Keyed token enrollment through the card reader, stored while offline and uploaded later.
 */
public class StoreAndForwardKeyedTokenEnrollmentTransactionRequest extends KeyedTokenEnrollmentWithCardReaderTransactionRequest {

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters,
                                                                 String clientTransactionId, String gpsLatitudeAtStart,
                                                                 String gpsLongitudeAtStart, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat,
                                                                 Boolean cardPresent, String receiptNotes) {
        // Every argument is passed on unchanged and in the same order, so a change to the parent
        // constructor's parameter list must be mirrored here.
        super(tokenRequestParameters, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, cardAVSRequested, cardCVVRequested, uciFormat,
                cardPresent, receiptNotes);
    }
}
