/*
 * Builds an offline cash sale request and fixes its transaction type to CashSale. It passes the
 * caller's amount, products, customer, reference, receipt and location fields to
 * BaseStoreAndForwardTransactionRequest.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A cash sale stored while offline and uploaded later. Its arguments are those of
 * StoreAndForwardCreditSaleTransactionRequest's matching constructor.
 */
public class StoreAndForwardCashSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    public StoreAndForwardCashSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String name, String number, String comment, String referenceNumber, String transactionNote, Boolean sendReceipt, String locationId, Boolean invoiceUnique) {
        // The two trailing base arguments are always null here, because this constructor does not
        // accept them.
        super(TransactionType.CashSale, amount, products, customerId, name, number, comment, referenceNumber, transactionNote, sendReceipt, locationId, invoiceUnique, null, null);
    }

    @Override
    public int describeContents() {
        // Returns 0, the Parcelable flag value meaning the flattened form holds no special
        // contents such as file descriptors.
        return 0;
    }
}
