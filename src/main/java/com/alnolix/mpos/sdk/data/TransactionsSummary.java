package com.alnolix.mpos.sdk.data;

/**
 * Totals of the transactions in a date range: the net amount in cents (sales minus refunds and
 * voids) and the number of transactions.
 */
public class TransactionsSummary {
    public final long netTransactionAmount;
    public final long totalNumberOfTransactions;

    public TransactionsSummary(long netTransactionAmount, long totalNumberOfTransactions) {
        this.netTransactionAmount = netTransactionAmount;
        this.totalNumberOfTransactions = totalNumberOfTransactions;
    }

    public long getNetTransactionAmount() {
        return netTransactionAmount;
    }

    public long getTotalNumberOfTransactions() {
        return totalNumberOfTransactions;
    }
}
