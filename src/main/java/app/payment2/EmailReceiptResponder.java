/*
 * Forwards the result of an emailed-receipt request to a DialogCallback, turning the SDK error
 * number into a response map tagged RoamAction.EmailReceipt.
 */
package app.payment2;

import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;

import payment.callback.DialogCallback;
import app.roam.types.RoamAction;

public class EmailReceiptResponder implements EmailReceiptCallback
{
    public final DialogCallback callback;

    public EmailReceiptResponder(final TransactionGateway ignored, final DialogCallback cb) {
        this.callback = cb;
    }

    public void done(final Integer errNo) {
        callback.onResponse(PosMapper.requestParams(RoamAction.EmailReceipt, errNo));
    }
}
