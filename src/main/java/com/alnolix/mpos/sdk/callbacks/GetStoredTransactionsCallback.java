/*
 * Callback reporting the response code, a separate total count and a list of transaction summaries
 * stored while offline.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import java.util.List;

/**
 * The transactions stored while offline.
 */
public interface GetStoredTransactionsCallback {
    void done(Integer responseCode, Integer totalStored, List<StoredTransactionSummary> storedTransactions);
}
