package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import java.util.List;

/**
 * One page of the invoice history and the total number of matching invoices.
 */
public interface GetInvoiceHistoryCallback {
    void done(Integer responseCode, Integer totalMatches, List<InvoiceHistorySummary> invoices);
}
