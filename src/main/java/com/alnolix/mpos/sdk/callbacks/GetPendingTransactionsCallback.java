package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.PendingTransaction;
import java.util.List;

/**
 * Transactions that still wait for a reversal.
 */
public interface GetPendingTransactionsCallback {
    void done(Integer responseCode, List<PendingTransaction> pendingTransactions);
}
