package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import java.util.List;

/**
 * One page of the transaction history and the total number of matching transactions.
 */
public interface GetTransactionHistoryCallback {
    void done(Integer responseCode, Integer totalMatches, List<TransactionHistorySummary> transactions);
}
