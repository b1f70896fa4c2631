/*
 * Handles a transaction-details lookup. It either answers the DialogCallback directly or, for a
 * reversal, hands off to TransactionGateway so the original transaction is merged into the reply.
 */
package app.payment2;

import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;

import payment.callback.DialogCallback;

public class TransactionDetailsResponder implements GetTransactionDetailsCallback
{
    public final TransactionGateway gateway;
    public final DialogCallback     callback;

    public TransactionDetailsResponder(final TransactionGateway gateway, final DialogCallback callback) {
        this.gateway = gateway;
        this.callback = callback;
    }

    // On success, when the type qualifies and an original transaction id exists,
    // the original transaction is looked up as well.

    public void done(final Integer errNo, final TransactionHistoryDetail txnDetail)
    {
        // The null check must come first because errNo == 0 unboxes it, and short-circuiting keeps
        // txnDetail from being read when the lookup failed.
        if (errNo  != null && errNo == 0 && PosMapper.isReversalType(txnDetail.getTransactionType()) && txnDetail.getOriginalTransactionId() != null)
        {
            this.gateway.fetchTransactionDetails(this.callback, errNo, txnDetail, txnDetail.getOriginalTransactionId());
        }
        else
        {
            // Failures and non-reversal types arrive here with errNo as received, including null.
            this.callback.onResponse(PosMapper.transactionDetails(errNo, txnDetail));
        }
    }
}
