package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.EmailReceiptInfo;

/**
 * The merchant details printed on email receipts.
 */
public interface GetEmailReceiptInfoCallback {
    void done(Integer responseCode, EmailReceiptInfo emailReceiptInfo);
}
