/*
 * Groups transaction summaries under one invoice id, using public mutable fields and getters.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class InvoiceHistorySummary {
    public String invoiceId;
    public List<TransactionHistorySummary> transactions;

    /**
     * The list is kept by reference, not copied, and both fields are public and non-final, so
     * callers can replace or mutate them after construction.
     */
    public InvoiceHistorySummary(String invoiceId, List<TransactionHistorySummary> transactions) {
        this.invoiceId = invoiceId;
        this.transactions = transactions;
    }

    public String getInvoiceId() {
        return this.invoiceId;
    }

    public List<TransactionHistorySummary> getTransactions() {
        return this.transactions;
    }

    /**
     * The transactions are printed through the list's own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("InvoiceHistorySummary{");
        sb.append("invoiceId='").append(this.invoiceId).append('\'');
        sb.append(", transactions=").append(this.transactions);
        sb.append('}');
        return sb.toString();
    }
}
