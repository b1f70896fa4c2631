package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionsSummary;

/**
 * Totals of the transactions in a date range.
 */
public interface GetTransactionsSummaryCallback {
    void done(Integer responseCode, TransactionsSummary transactionsSummary);
}
