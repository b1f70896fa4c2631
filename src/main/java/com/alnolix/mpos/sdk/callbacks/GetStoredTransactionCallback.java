/*
 * Callback that hands back one transaction summary stored while offline, along with the request's
 * response code.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

/**
 * One transaction stored while offline.
 */
public interface GetStoredTransactionCallback {
    void done(Integer responseCode, StoredTransactionSummary storedTransaction);
}
