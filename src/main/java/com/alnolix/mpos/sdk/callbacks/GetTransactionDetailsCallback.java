/*
 * Callback delivering the response code and one transaction's history detail when a details
 * request finishes.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;

/**
 * The details of one transaction.
 */
public interface GetTransactionDetailsCallback {
    void done(Integer responseCode, TransactionHistoryDetail transactionHistoryDetail);
}
