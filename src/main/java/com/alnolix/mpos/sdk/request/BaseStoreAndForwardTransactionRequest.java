/*
 * Abstract base for store-and-forward requests. It adds no fields and no parcel data, and only
 * passes its arguments through to TokenizableSaleTransactionRequest. Concrete subclasses supply
 * the transaction type.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public abstract class BaseStoreAndForwardTransactionRequest extends TokenizableSaleTransactionRequest {
    public BaseStoreAndForwardTransactionRequest(Parcel in) {
        super(in);
    }

    public BaseStoreAndForwardTransactionRequest(TransactionType transactionType, Amount amount, List<Product> products, String clientTransactionId, String createdTime, String gpsLatitude, String gpsLongitude, String transactionNotes, String orderNumber, Boolean showNotesAndInvoiceOnReceipt, String customerReference, Boolean skipReceipt, String purchaseOrder, TokenRequestParameters tokenRequestParameters) {
        // The arguments are reordered on the way up: tokenRequestParameters moves from last place
        // to right after showNotesAndInvoiceOnReceipt, and purchaseOrder fills the parent's final
        // slot.
        super(transactionType, amount, products, clientTransactionId, createdTime, gpsLatitude, gpsLongitude, transactionNotes, orderNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters, customerReference, skipReceipt, purchaseOrder);
    }
}
