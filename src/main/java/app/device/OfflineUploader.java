/*
 * Uploads offline payment data in three phases on a background thread: post auth infos, then post
 * auth refunds, then stored transactions. The run either asks the gateway for the stored
 * transactions or starts from a response it was given; each phase then works the head of its list,
 * sends one request, and moves on only when a registered response handler receives the result.
 * Each phase registers its handlers on the transaction or session manager before it starts and
 * unregisters them when it ends. A special error code or "2001" in any phase sets errorCode, which
 * ends the current phase and skips the remaining ones. Progress, per-item problems and the final
 * summary appear as Android notifications, and a local broadcast reports completion.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnolix.mpos.sdk.Ingenico;
import com.allavik.player.android.threex.R;

import androidx.core.app.NotificationCompat;

import app.roam.types.DisplayMessage;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import app.roam.model.TransactionBasket;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.DateFormats;
import app.money.imaging.Logger;
import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.payment.PaymentCore;
import app.payment.RouterCallback;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.payment2.TransactionGateway;
import app.payment2.EmailReceiptResponder;
import app.data.payment.TransactionRecord;
import app.main.PaymentApplication;
import payment.callback.DialogCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static app.money.imaging.Logger.LogLevel.DEBUG;

public final class OfflineUploader
{
    /**
     * Created lazily by getInstance and shared by every caller; it holds at most one UploadTask
     * reference at a time.
     */
    private static OfflineUploader instance = null;
    private final String TAG = OfflineUploader.class.getSimpleName();

    /**
     * Copied from the task's errorCode in onCompleted, so it holds the code that stopped the last
     * run, or null when no stopping code was seen.
     */
    public String lastError;
    /**
     * Non-null from start() until the task's onCompleted sets it back to null. isUploading and
     * start both rely on this field.
     */
    public UploadTask uploadTask;


    /**
     * Gets the singleton instance
     * @return The singleton OfflineUploader instance
     */
    public static OfflineUploader getInstance()
    {
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null)
        {
            instance = new OfflineUploader();
        }

        return instance;
    }


    /**
     * Checks if we're processing
     * @return True, if processing
     */
    public boolean isUploading()
    {
        // This is only true between start() and the end of onCompleted. It is not true while run()
        // is still waiting for a response before any phase ends.
        return (uploadTask != null);
    }

    /**
     * Starts uploading the stored transactions, post auth infos and refunds in the background,
     * unless an upload is already running. The stored transactions are loaded first.
     */
    public void start()
    {
        // While an upload is running, a second call does nothing, so two tasks never work on the
        // same lists at once.
        if (uploadTask == null)
        {
            // Null arguments make run() begin by requesting the stored transactions from the
            // gateway; the post auth lists are then taken from the transaction manager.
            uploadTask = new UploadTask(null, null, null);
            uploadTask.start();
        }
    }

    /**
     * Runs one upload pass. run() only starts the first request; each later step runs in whichever
     * thread calls the response handlers. The methods form a chain in which every request's
     * handler calls the method for the next step.
     */
    public class UploadTask extends Thread
    {
        private final String TAG = OfflineUploader.class.getSimpleName();

        private final Context context;
        private final NotificationManager notificationManager;
        private final Bitmap icon;
        private final PendingIntent pendingIntent;
        private final PaymentCore sdk;

        /**
         * There is one callback for each stage: loading, post auth infos, refunds and stored
         * transactions. Each is registered only for the server requests of its own stage.
         */
        private final StoredTransactionsHandler storedTxnLoadHandler;
        private final PostAuthResponseHandler postAuthInfoHandler;
        private final RefundResponseHandler refundHandler;
        private final StoredTxnResponseHandler storedTxnHandler;

        // Stored Transaction Data
        private List<TransactionBasket> refunds;
        /**
         * These lists are worked as queues: the item at index 0 is the one in flight, and it is
         * removed before the next one starts.
         */
        private List<TransactionBasket> postAuthInfos;
        /**
         * Stays null in the code shown, so onStoredTransactionsLoaded uses it only when no stored
         * transaction response exists.
         */
        private List<TransactionRecord> storedTransactions = null;
        /**
         * Field keys include "DF6E" for the count, and "DF13_i" and "DF72_i" for the i-th
         * transaction's id and timestamp.
         */
        private Map<String, String> storedTxnResponse;
        /**
         * Ids of the stored transactions still to upload. storedTxnTotal is trimmed to the number
         * of ids added here, so a positive total means the list is not empty.
         */
        private List<String> pendingTxnIds;

        /**
         * Starts at 5 and is incremented before each use, so error, partial-approval and decline
         * notifications get ids 6, 7 and so on. These never clash with the fixed ids 1 to 4 and do
         * not replace one another.
         */
        private int notificationId = 5;
        /**
         * The totals are fixed when loading finishes, and getTotalCount sums them for the progress
         * and summary texts.
         */
        private int storedTxnTotal;
        private int postAuthInfoTotal;
        private int refundTotal;

        /**
         * Set by any handler that sees a special error code or "2001". Once it is non-null, each
         * prepareForNext and on...Uploaded step ends its phase and goes straight to onCompleted.
         */
        String errorCode;

        /**
         * These counters count only items that finished their chain. Skipped or failed items leave
         * them unchanged, so the summary can show fewer uploaded than total.
         */
        private int uploadedPostAuthInfo;
        private int uploadedRefunds;
        private int uploadedStoredTxns;


        /**
         * Constructor
         * @param message The stored transactions response, or null to load the stored transactions first
         * @param postAuthInfos The post auth infos to upload
         * @param refunds The post auth refunds to upload
         */
        public UploadTask(Map<String, String> message, List<TransactionBasket> postAuthInfos, List<TransactionBasket> refunds)
        {
            // The message argument decides where run() starts. If it is non-null, the post auth
            // lists passed here are used as they are, and no load request is made.
            storedTxnResponse = message;
            this.postAuthInfos = postAuthInfos;
            this.refunds = refunds;
            pendingTxnIds = new ArrayList<>();

            PaymentApplication app = PaymentApplication.instance;
            sdk = app.sdk;
            context = app.getApplicationContext();
            storedTxnLoadHandler = new StoredTransactionsHandler();
            postAuthInfoHandler = new PostAuthResponseHandler();
            refundHandler = new RefundResponseHandler();
            storedTxnHandler = new StoredTxnResponseHandler();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping any of the task's notifications launches this pending intent, which wraps an
            // empty Intent.
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
            // The large icon is decoded once and reused by every notification this task builds.
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }

        /**
         * Receives the result of the background stored-transactions request and starts the upload
         * chain once the response's DF48 value names GetStoredTransactions.
         */
        private class StoredTransactionsHandler extends DialogCallback<String, String>
        {
            @Override
            public void onResponse(Map<String, String> result)
            {
                // Responses for any other action are ignored, so the chain starts only from the
                // matching reply.
                if (RoamAction.GetStoredTransactions.toString().equals(result.get("DF48")))
                {
                    storedTxnResponse = result;

                    TransactionManager2 manager = sdk.transactionManager;
                    // The post auth lists are taken from the manager at this point, not at
                    // construction, and the task then removes items from the head of these lists
                    // as it goes.
                    postAuthInfos = manager.postAuthInfos;
                    refunds = manager.postAuthRefunds;

                    onStoredTransactionsLoaded();
                }
            }
        }


        /**
         * Called when stored transactions have been loaded
         */
        private void onStoredTransactionsLoaded()
        {
            Logger.log(TAG, "onCompletedGetStoredTransactionData", DEBUG);

            // The load handler is no longer needed once the data has arrived, so the background
            // load request is unregistered before the upload starts.
            sdk.transactionManager.unregisterEventHandler(ServerRequest.GetStoredTransactionsInBackground);
            // Totals are taken before any item is removed, so later progress can show "uploaded +
            // 1 of total".
            postAuthInfoTotal = postAuthInfos.size();
            refundTotal = refunds.size();

            // The stored transaction ids come either from the gateway response fields or from the
            // storedTransactions list, in that order of preference.
            if (storedTxnResponse != null)
            {
                int storedTxnTotal_;

                try
                {
                    // If the count is missing or not a number, the total becomes 0 and no stored
                    // transaction is queued.
                    storedTxnTotal_ = Integer.parseInt(storedTxnResponse.get("DF6E"));
                }
                catch (NumberFormatException e)
                {
                    Logger.log(TAG, "Error parsing total: " + storedTxnResponse.get("DF6E"), DEBUG);
                    storedTxnTotal_ = 0;
                }

                storedTxnTotal = storedTxnTotal_;

                // Ids are queued in response order. The loop stops at the first missing or empty
                // id; for example, a reported count of 5 with ids only at 0 to 2 queues three ids
                // and sets storedTxnTotal to 3.
                for (int i = 0; i < storedTxnTotal_; i++)
                {
                    String txnId = storedTxnResponse.get("DF13_" + i);
                    if (!addStoredTransaction(i, txnId, storedTxnTotal_))
                    {
                        break;
                    }
                }
            }
            else if (storedTransactions != null)
            {
                // The same queuing rule applies here, using each record's referenceNumber as the
                // id.
                int storedTxnTotal_ = storedTransactions.size();
                storedTxnTotal = storedTxnTotal_;

                for (int i = 0; i < storedTxnTotal_; i++)
                {
                    String txnId = storedTransactions.get(i).referenceNumber;
                    if (!addStoredTransaction(i, txnId, storedTxnTotal_))
                    {
                        break;
                    }
                }
            }

            Logger.log(TAG, "   post auth info total: " + postAuthInfoTotal, DEBUG);
            Logger.log(TAG, "post auth refunds total: " + refundTotal, DEBUG);
            Logger.log(TAG, "       stored txn total: " + storedTxnTotal, DEBUG);

            // From Android O on, a notification is posted only through a channel. This channel id
            // is the one every builder in the task passes.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel("UPLOADSTOREDTXNS", context.getString(R.string.fivexofflinetransactions_notificationchannel_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(context.getString(R.string.fivexofflinetransactions_notificationchannel_description));
                notificationManager.createNotificationChannel(channel);
            }

            // Clears this app's notifications left over from an earlier run before the new
            // progress notification appears.
            notificationManager.cancelAll();

            // Post auth infos are always handled first; refunds and stored transactions follow
            // only if no error code has been set.
            initiatePostAuthInfoUpload();
        }


        /**
         * Initiate the post auth info upload process
         */
        private void initiatePostAuthInfoUpload()
        {
            Logger.log(TAG, "initiatePostAuthInfoUpload", DEBUG);

            // All four steps of a post auth info reply through the same handler, which tells the
            // step apart by the response's DF48 action.
            sdk.transactionManager.registerEventHandler(ServerRequest.UploadSignatureImageInBackground, postAuthInfoHandler);
            sdk.transactionManager.registerEventHandler(ServerRequest.UpdateTransactionInBackground, postAuthInfoHandler);
            sdk.transactionManager.registerEventHandler(ServerRequest.SendEmailReceiptInBackground, postAuthInfoHandler);
            sdk.transactionManager.registerEventHandler(ServerRequest.DeletePostAuthTransactionInBackground, postAuthInfoHandler);

            // With an empty list, this leads straight to onPostAuthInfoUploaded and then to the
            // refunds phase.
            uploadSignatureForPostAuthInfo();
        }


        /**
         * Called when a post auth info upload has completed
         */
        private void onPostAuthInfoUploaded()
        {
            Logger.log(TAG, "onCompletedPostAuthInfoUpload", DEBUG);

            // The post auth handler's registrations are released here.
            // DeletePostAuthTransactionInBackground is registered again with the refund handler
            // next, and SendEmailReceiptInBackground with the stored transaction handler later.
            sdk.transactionManager.unregisterEventHandler(ServerRequest.UploadSignatureImageInBackground);
            sdk.transactionManager.unregisterEventHandler(ServerRequest.UpdateTransactionInBackground);
            sdk.transactionManager.unregisterEventHandler(ServerRequest.SendEmailReceiptInBackground);
            sdk.transactionManager.unregisterEventHandler(ServerRequest.DeletePostAuthTransactionInBackground);

            // A stopping error skips both the refunds phase and the stored transactions phase.
            if (errorCode != null)
            {
                onCompleted();
            }
            else
            {
                initiatePostAuthRefundsUpload();
            }
        }


        /**
         * Drives one post auth info through its steps: signature upload, transaction update, email
         * receipt, deletion of the stored copy, then the next item. Each step sends a request
         * whose reply comes back here with the next action.
         */
        private class PostAuthResponseHandler extends DialogCallback<String, String>
        {
            private final String TAG = PostAuthResponseHandler.class.getSimpleName();

            @Override
            public void onResponse(Map<String, String> result)
            {
                Logger.LogLevel logLevel = DEBUG;
                String action = result.get("DF48");
                String res = result.get("DF39");
                Logger.log(TAG, "UploadPostAuthInfoResponseHandler: " + action + ": " + res, logLevel);

                UploadTask localInstance = UploadTask.this;
                Map postData;

                // Checked before the action, so a stopping code ends the item at any step. The
                // item is dropped without being deleted, and prepareForNextPostAuthInfoUpload then
                // ends the phase because errorCode is set.
                if (CommonUtils.isSpecialErrorCode(res) || "2001".equals(res))
                {
                    errorCode = res;
                    // Reports that the receipt was not sent, using the current item's DF3C value.
                    // It reuses fixed notification id 3, so a later report replaces this one.
                    addEmailNotSentNotification((String) postAuthInfos.get(0).data.get("DF3C"));
                    prepareForNextPostAuthInfoUpload();
                }
                else if (RoamAction.UploadSignatureImage.toString().equals(action))
                {
                    Logger.log(localInstance.TAG, "updateTransactionForPostAuthInfo", logLevel);

                    // Both branches lead to the UpdateTransaction step. The shortcut calls this
                    // handler directly and synchronously, nesting inside the current call.
                    postData = postAuthInfos.get(0).data;

                    if (postData.get("DF3C") != null)
                    {
                        TransactionManager2 manager = sdk.transactionManager;
                        String gatewayPaymentId = (String) postData.get("DF3C");
                        // The DF36 value is passed as receipt data here and read as the gateway
                        // transaction id in the email step.
                        String receiptData = (String) postData.get("DF36");

                        ((TransactionGateway) manager.gateway).updateTransaction2(
                                new RouterCallback<String, String>(manager, ServerRequest.UpdateTransactionInBackground),
                                gatewayPaymentId,
                                receiptData,
                                true,
                                false);
                    }
                    else
                    {
                        // Nothing to update, so continue with the next step
                        localInstance.postAuthInfoHandler.onResponse(new HashMap<String, String>()
                        {{
                            put("DF48", RoamAction.UpdateTransaction.toString());
                            put("DF39", "0000");
                        }});
                    }
                }
                else if (RoamAction.UpdateTransaction.toString().equals(action))
                {
                    Logger.log(localInstance.TAG, "sendEmailForPostAuthInfo", logLevel);

                    postData = postAuthInfos.get(0).data;

                    // An email is requested only when both DF36 and DF3C are present; otherwise a
                    // synthetic reply jumps ahead to the deletion step.
                    String gatewayTranId = (String) postData.get("DF36");

                    if (gatewayTranId != null && postData.get("DF3C") != null)
                    {
                        TransactionManager2 manager = sdk.transactionManager;
                        String gatewayPaymentId = (String) postData.get("DF3C");

                        ((TransactionGateway) manager.gateway).sendEmailReceipt2(
                                new RouterCallback<String, String>(manager, ServerRequest.SendEmailReceiptInBackground),
                                gatewayPaymentId,
                                gatewayTranId);
                    }
                    else
                    {
                        // No receipt to send, so continue with the next step
                        localInstance.postAuthInfoHandler.onResponse(new HashMap<String, String>()
                        {{
                            put("DF48", RoamAction.EmailReceipt.toString());
                            put("DF39", "0000");
                        }});
                    }
                }
                else if (RoamAction.EmailReceipt.toString().equals(action))
                {
                    Logger.log(localInstance.TAG, "deletePostAuthInfo", logLevel);

                    TransactionManager2 manager = sdk.transactionManager;
                    // The DFD0 value is the reference of the stored record to delete.
                    // DeleteTransactionTask is expected to reply with a DeletePostAuthTransaction
                    // action, which this handler counts.
                    String reference = (String) postAuthInfos.get(0).data.get("DFD0");
                    manager.new DeleteTransactionTask(reference).execute();
                }
                else if (RoamAction.DeletePostAuthTransaction.toString().equals(action))
                {
                    // The count goes up only here, after the deletion reply, so an item counts as
                    // uploaded only once its whole chain has finished.
                    localInstance.uploadedPostAuthInfo++;
                    prepareForNextPostAuthInfoUpload();
                }
                else
                {
                    // An unrecognised action drops the current item without counting it and
                    // continues with the next one.
                    Logger.log(TAG, "Unknown action: " + action, logLevel);
                    prepareForNextPostAuthInfoUpload();
                }
            }
        }


        /**
         * Processes the next in the list of post auth info uploads
         */
        private void prepareForNextPostAuthInfoUpload()
        {
            Logger.log(TAG, "prepareForNextPostAuthInfoUpload", DEBUG);

            // The guard lets this be called after the list has already emptied without throwing.
            if (postAuthInfos.size() > 0)
            {
                postAuthInfos.remove(0);
            }

            // A set error code ends the phase even when items remain; the items still in the list
            // are left unsent.
            if (errorCode != null)
            {
                onPostAuthInfoUploaded();
            }
            else
            {
                uploadSignatureForPostAuthInfo();
            }
        }


        /**
         * Uploads the signature of the current post auth info, or continues
         * with the next step if there is none
         */
        private void uploadSignatureForPostAuthInfo()
        {
            Logger.log(TAG, "uploadSignatureForPostAuthInfo", DEBUG);

            // Only the head item is handled. A null basket, or one without both a DF51 signature
            // and a DF3C id, skips the upload by feeding a synthetic "0000" UploadSignatureImage
            // result to the handler, which moves it to the update step.
            if (postAuthInfos.size() > 0)
            {
                updateProgressNotification();

                TransactionBasket basket = postAuthInfos.get(0);

                if (basket != null)
                {
                    Map messageData = basket.data;
                    String signature = (String) messageData.get("DF51");

                    if (signature != null && messageData.get("DF3C") != null)
                    {
                        TransactionManager2 manager = sdk.transactionManager;
                        String gatewayPaymentId = (String) messageData.get("DF3C");

                        Logger.log("c", "UploadSignatureImageInBackground", Logger.LogLevel.VERBOSE);
                        // The reply arrives later through the UploadSignatureImageInBackground
                        // registration, so the method returns here instead of falling through to
                        // the synthetic response.
                        manager.dispatchRequest(gatewayPaymentId, signature, ServerRequest.UploadSignatureImageInBackground, false);
                        return;
                    }
                }

                // No signature to upload, so continue with the next step
                postAuthInfoHandler.onResponse(new HashMap<String, String>()
                {{
                    put("DF48", RoamAction.UploadSignatureImage.toString());
                    put("DF39", "0000");
                }});
            }
            else
            {
                // The phase ends when the list is empty, whether it started empty or every item
                // has been removed.
                onPostAuthInfoUploaded();
            }
        }


        /**
         * Initiate the post auth refund upload process
         */
        private void initiatePostAuthRefundsUpload()
        {
            Logger.log(TAG, "initiatePostAuthRefundsUpload", DEBUG);
            // Only the deletion reply goes through the transaction manager registration. The
            // refund reply is delivered to refundHandler directly, because it is passed to
            // processRefundAgainstTransaction.
            sdk.transactionManager.registerEventHandler(ServerRequest.DeletePostAuthTransactionInBackground, refundHandler);
            uploadPostAuthRefund();
        }


        private class RefundResponseHandler extends DialogCallback<String, String>
        {
            @Override
            public void onResponse(Map<String, String> result)
            {
                Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;
                String action = result.get("DF48");
                String res = result.get("DF39");
                Logger.log(TAG, "UploadPostAuthRefundResponseHandler: " + action + ": " + res, logLevel);

                // Only two actions are acted on here; replies with any other action change nothing
                // and start no further request.
                if (RoamAction.RefundAgainstTransaction.toString().equals(action))
                {
                    // On a stopping code the refund is only removed from the in-memory list and
                    // not deleted, so the stored refund stays in storage.
                    if (CommonUtils.isSpecialErrorCode(res) || "2001".equals(res))
                    {
                        errorCode = res;

                        Map data = refunds.get(0).data;
                        String transactionId = (String) data.get("DF3C");
                        String errorId = result.get("DF75");

                        // The amount shown in the notification is formatted from DF24 in the DF4C
                        // currency; for example, "12.50" with a currency code becomes that code's
                        // currency text.
                        BigDecimal refundAmount = new BigDecimal((String) data.get("DF24"));
                        String currencyCode = (String) data.get("DF4C");
                        String amount = CurrencyUtils.formatCurrency(currencyCode, refundAmount);

                        addErrorNotification(transactionId, errorId, amount);

                        Logger.log(TAG, "network error, do not delete", logLevel);
                        prepareForNextPostAuthRefundUpload();
                    }
                    else
                    {
                        // Any other result, including results that are not "0000", leads to
                        // deletion of the stored refund record.
                        deletePostAuthRefund();
                    }
                }
                else if (RoamAction.DeletePostAuthTransaction.toString().equals(action))
                {
                    // A refund counts as uploaded only after its stored record has been deleted.
                    uploadedRefunds++;
                    prepareForNextPostAuthRefundUpload();
                }
            }
        }


        /**
         * Deletes the current post auth refund
         */
        private void deletePostAuthRefund()
        {
            Logger.log(TAG, "deletePostAuthRefund", DEBUG);
            TransactionManager2 manager = sdk.transactionManager;
            // The record to delete is found by the DFD0 reference; its reply comes back to
            // refundHandler as a DeletePostAuthTransaction action.
            manager.new DeleteTransactionTask((String) refunds.get(0).data.get("DFD0")).execute();
        }


        /**
         * Processes the next in the list of post auth refund uploads
         */
        private void prepareForNextPostAuthRefundUpload()
        {
            Logger.log(TAG, "prepareForNextPostAuthRefundUpload", DEBUG);

            // Mirrors the post auth step: drop the head item, then either stop on an error code or
            // send the next refund.
            if (refunds.size() > 0)
            {
                refunds.remove(0);
            }

            if (errorCode != null)
            {
                onRefundsUploaded();
            }
            else
            {
                uploadPostAuthRefund();
            }
        }


        /**
         * Uploads one post auth refund
         */
        private void uploadPostAuthRefund()
        {
            Logger.log(TAG, "uploadPostAuthRefund", DEBUG);

            // If the head item is null, no request is sent and nothing here advances the queue.
            if (refunds.size() > 0)
            {
                TransactionBasket basket = refunds.get(0);

                if (basket != null)
                {
                    updateProgressNotification();

                    Map data = basket.data;
                    String amountStr = (String) data.get("DF24");
                    BigDecimal refundAmount;

                    try
                    {
                        // Any exception while parsing DF24 or sending the request drops this
                        // refund without counting it and moves on to the next one.
                        refundAmount = new BigDecimal(amountStr);
                        String orderId = (String) data.get("DFD0");

                        Logger.log(TAG, "upload: " + orderId, DEBUG);

                        CommonUtils.logLatency("Upload post auth refund started");

                        // Location is attached only when the merchant configuration enables
                        // geolocation collection; otherwise both coordinates are sent as null.
                        boolean isLocationEnabled = sdk.serviceManager.getMerchantConfig().getCollectGeoLocation().isEnabled();
                        sdk.sessionManager.processRefundAgainstTransaction(TenderType2.Credit.toString(),
                                (String) data.get("DFD4"),
                                (String) data.get("DF29"),
                                (String) data.get("GatewayPaymentId"),
                                (isLocationEnabled) ? LocationHelper.latitude : null,
                                (isLocationEnabled) ? LocationHelper.longitude : null,
                                refundAmount, refundHandler);
                    }
                    catch (Exception e)
                    {
                        Logger.log(TAG, "Error parsing refund amount: " + amountStr, DEBUG);
                        prepareForNextPostAuthRefundUpload();
                    }
                }
            }
            else
            {
                // An empty refund list ends the phase, and with no error code set the stored
                // transaction upload starts next.
                onRefundsUploaded();
            }
        }


        /**
         * Called when all refunds have been uploaded
         */
        private void onRefundsUploaded()
        {
            Logger.log(TAG, "onCompletedPostAuthRefundsUpload", DEBUG);

            // Refunds registered only the delete request, so that is the only registration
            // released here.
            sdk.transactionManager.unregisterEventHandler(ServerRequest.DeletePostAuthTransactionInBackground);

            if (errorCode != null)
            {
                onCompleted();
            }
            else
            {
                initiateStoredTransactionsUpload();
            }
        }

        /**
         * Initiate the stored transactions upload process
         */
        private void initiateStoredTransactionsUpload()
        {
            Logger.log(TAG, "initiateStoredTransactionsUpload", DEBUG);
            // The upload reply is registered on the session manager, which sends the sale, while
            // the email and delete replies are registered on the transaction manager.
            sdk.sessionManager.registerEventHandler(ServerRequest.UploadStoredTransactionInBackground, storedTxnHandler);
            sdk.transactionManager.registerEventHandler(ServerRequest.SendEmailReceiptInBackground, storedTxnHandler);
            sdk.transactionManager.registerEventHandler(ServerRequest.DeleteStoredTransactionInBackground, storedTxnHandler);

            int storedTxnTotal_ = storedTxnTotal;
            // When storedTxnTotal is greater than zero, pendingTxnIds is not empty, which
            // uploadStoredTransaction relies on because it reads index 0.
            if (storedTxnTotal_ > 0)
            {
                AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
                String transactionCountString, transactionAgeString;

                long transactionAgeMillis;

                // The age is measured from the first stored transaction's DF72_0 timestamp only.
                String transactionDate = storedTxnResponse.get("DF72_0");

                try
                {
                    // A missing or unparsable timestamp sets the age to -1, which the analytics
                    // report as "Unknown".
                    transactionAgeMillis = System.currentTimeMillis() - DateFormats.getTimestampParser().parse(transactionDate).getTime();
                }
                catch (Exception e)
                {
                    Logger.log(TAG, "Error parsing timestamp: " + transactionDate, DEBUG);
                    transactionAgeMillis = -1;
                }

                // The event is built and logged only when analytics are enabled. The upload itself
                // starts either way.
                if (analyticsTracker.enabled)
                {
                    Bundle bundle = new Bundle();

                    transactionCountString = "Unknown";
                    // The count is always positive here, so one of these buckets replaces
                    // "Unknown"; for example, 12 stored transactions give "11-20" and 200 give
                    // ">150".
                    if (storedTxnTotal_ >= 1 && storedTxnTotal_ <= 5)
                    {
                        transactionCountString = "1-5";
                    }
                    else if (storedTxnTotal_ <= 10)
                    {
                        transactionCountString = "6-10";
                    }
                    else if (storedTxnTotal_ <= 20)
                    {
                        transactionCountString = "11-20";
                    }
                    else if (storedTxnTotal_ <= 30)
                    {
                        transactionCountString = "21-30";
                    }
                    else if (storedTxnTotal_ <= 40)
                    {
                        transactionCountString = "31-40";
                    }
                    else if (storedTxnTotal_ <= 50)
                    {
                        transactionCountString = "41-50";
                    }
                    else if (storedTxnTotal_ <= 70)
                    {
                        transactionCountString = "51-70";
                    }
                    else if (storedTxnTotal_ <= 100)
                    {
                        transactionCountString = "71-100";
                    }
                    else if (storedTxnTotal_ <= 150)
                    {
                        transactionCountString = "101-150";
                    }
                    else
                    {
                        transactionCountString = ">150";
                    }

                    bundle.putString("Count", transactionCountString);

                    transactionAgeString = "Unknown";
                    if (transactionAgeMillis >= 0)
                    {
                        long sixHours = TimeUnit.HOURS.toMillis(6);
                        long twelveHours = sixHours * 2;
                        long oneDay = sixHours * 4;

                        // The buckets are built from six hours: twelveHours is 12 h, oneDay is 24
                        // h and twelveHours + oneDay is 36 h. A transaction stored 30 hours ago
                        // therefore falls into "24-36 hrs".
                        if (transactionAgeMillis < sixHours)
                        {
                            transactionAgeString = "0-6 hrs";
                        }
                        else if (transactionAgeMillis < twelveHours)
                        {
                            transactionAgeString = "6-12 hrs";
                        }
                        else if (transactionAgeMillis < oneDay)
                        {
                            transactionAgeString = "12-24 hrs";
                        }
                        else if (transactionAgeMillis < twelveHours + oneDay)
                        {
                            transactionAgeString = "24-36 hrs";
                        }
                        else if (transactionAgeMillis < 2L * oneDay)
                        {
                            transactionAgeString = "36-48 hrs";
                        }
                        else if (transactionAgeMillis < 3L * oneDay)
                        {
                            transactionAgeString = "48-72 hrs";
                        }
                        else if (transactionAgeMillis < 4L * oneDay)
                        {
                            transactionAgeString = "72-96 hrs";
                        }
                        else if (transactionAgeMillis < 7L * oneDay)
                        {
                            transactionAgeString = "96-168 hrs";
                        }
                        else if (transactionAgeMillis < 14L * oneDay)
                        {
                            transactionAgeString = "168-336 hrs)";
                        }
                        else
                        {
                            transactionAgeString = ">336 hrs";
                        }
                    }

                    bundle.putString("Duration", transactionAgeString);
                    // A single event carries both the count bucket and the age bucket.
                    analyticsTracker.analytics.logEvent("Upload_Stored_Transactions", bundle);
                }

                // Only the first stored transaction is sent here; each later one starts from the
                // handler after the previous one has finished.
                uploadStoredTransaction();
            }
            else
            {
                onStoredTransactionsUploaded();
            }
        }


        /**
         * Called when all stored transactions have been uploaded
         */
        private void onStoredTransactionsUploaded()
        {
            Logger.log(TAG, "onCompletedStoredTransactionsUpload", DEBUG);

            // These three registrations match the ones made in initiateStoredTransactionsUpload,
            // and they are released whether the phase finished or stopped on an error.
            sdk.sessionManager.unregisterEventHandler(ServerRequest.UploadStoredTransactionInBackground);
            sdk.transactionManager.unregisterEventHandler(ServerRequest.SendEmailReceiptInBackground);
            sdk.transactionManager.unregisterEventHandler(ServerRequest.DeleteStoredTransactionInBackground);

            onCompleted();
        }


        /**
         * Handles every reply of the stored transaction phase: the sale upload, then either an
         * email receipt or a deletion. After each final reply it removes the head of pendingTxnIds
         * and continues.
         */
        private class StoredTxnResponseHandler extends DialogCallback<String, String>
        {
            private final String TAG = StoredTxnResponseHandler.class.getSimpleName();

            /**
             * Card errors are ignored here, so only onResponse moves the stored transaction chain
             * forward.
             */
            @Override
            public void onCardError(DisplayMessage errorMessage, String errorCode)
            {
            }

            @Override
            public void onResponse(Map<String, String> result)
            {
                Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;
                // Every key and value of the reply is logged, but only when debug logging is
                // enabled, to avoid the loop otherwise.
                if (Logger.isEnabled(logLevel))
                {
                    for (String s : result.keySet())
                    {
                        Logger.log(TAG, s + " :: " + result.get(s), logLevel);
                    }
                }

                String gatewayMessage = result.get("DF48");
                String res = result.get("DF39");
                String resD = result.get("DF75");
                String gatewayResponseCode = result.get("TransactionResponseCodeFromTransactionResponse");

                // The head of pendingTxnIds is the transaction whose reply this is, because only
                // one sale is in flight at a time.
                if (RoamAction.UploadStoredTransaction.toString().equals(gatewayMessage))
                {
                    Logger.log(TAG, "UploadStoredTransaction: " + pendingTxnIds.get(0), logLevel);

                    // A "0000" result counts as uploaded and asks for the receipt email. The
                    // method returns early, so the id is removed only when the EmailReceipt reply
                    // arrives.
                    if ("0000".equals(res))
                    {
                        boolean isAmountPartiallyAuthorized;

                        try
                        {
                            // DF24 minus DF5D greater than zero marks a partial authorization; for
                            // example, 50.00 minus 30.00 gives 20, which is partial. A missing or
                            // bad value is treated as not partial.
                            double authorizedAmount = new BigDecimal(result.get("DF24")).subtract(new BigDecimal(result.get("DF5D"))).doubleValue();

                            isAmountPartiallyAuthorized = authorizedAmount > 0;
                        }
                        catch (Exception e)
                        {
                            Logger.logException(TAG, e);
                            isAmountPartiallyAuthorized = false;
                        }

                        // The partial case only adds a notification showing both amounts; it is
                        // still counted and emailed like a full success.
                        if (isAmountPartiallyAuthorized)
                        {
                            Logger.log(TAG, "    partially authorized", logLevel);

                            String transactionId = result.get("DF3C");
                            String authorizedAmount = formatAmount(result, "DF24");
                            String approvedAmount = formatAmount(result, "DF5D");

                            addPartiallyApprovedNotification(transactionId, authorizedAmount, approvedAmount);
                        }
                        else
                        {
                            Logger.log(TAG, "    success", logLevel);
                        }

                        uploadedStoredTxns++;
                        Logger.log(TAG, "    now request merchant receipt to be sent...", logLevel);
                        TransactionManager2 manager = sdk.transactionManager;
                        String storedTxnId = pendingTxnIds.get(0);
                        TransactionGateway gateway = (TransactionGateway) manager.gateway;
                        RouterCallback<String, String> callback = new RouterCallback<String, String>(manager, ServerRequest.SendEmailReceiptInBackground);
                        // The receipt is requested with the stored transaction id, and its reply
                        // reaches this handler through the SendEmailReceiptInBackground
                        // registration as an EmailReceipt action.
                        Ingenico.getInstance().user().sendEmailReceipt(null, storedTxnId, new EmailReceiptResponder(gateway, callback));
                        return;
                    }
                    else
                    {
                        // The amount may be null if DF24 or DF4C cannot be formatted, and it is
                        // then passed on as is to the notification text.
                        String authorizedAmount = formatAmount(result, "DF24");

                        // A failed upload that still carries a gateway transaction id is counted
                        // as uploaded, and its stored copy is deleted.
                        if (!TextUtils.isEmpty(result.get("DF3C")))
                        {
                            Logger.log(TAG, "    has gateway txn id", logLevel);

                            // The decline notice is shown only when the
                            // TransactionResponseCodeFromTransactionResponse entry equals "0005".
                            // Other codes are deleted without a notice.
                            if ("0005".equals(gatewayResponseCode))
                            {
                                String gatewayTransactionId = result.get("DF3C");

                                addDeclineNotification(gatewayTransactionId, authorizedAmount);
                            }

                            uploadedStoredTxns++;
                            Logger.log(TAG, "    delete txn from db...", logLevel);
                            TransactionManager2 manager = sdk.transactionManager;
                            String storedTxnId = pendingTxnIds.get(0);
                            // The method returns after the delete request; the id is removed when
                            // the DeleteStoredTransaction reply arrives.
                            Logger.log("c", "DeleteStoredTransactionInBackground", Logger.LogLevel.VERBOSE);
                            ((TransactionGateway) manager.gateway).deleteStoredTransaction(new RouterCallback<String, String>(manager, ServerRequest.DeleteStoredTransactionInBackground), storedTxnId);
                            return;
                        }
                        else
                        {
                            Logger.log(TAG, "    no gateway txn id", logLevel);

                            // Without a gateway id, the transaction is not counted and stays
                            // stored. A stopping code also ends the phase once this reply has been
                            // handled.
                            if (CommonUtils.isSpecialErrorCode(res) || "2001".equals(res))
                            {
                                errorCode = res;
                            }

                            String transactionId = pendingTxnIds.get(0);

                            // The DF75 value is shown as the error id, but only when the log level
                            // setting allows it (see addErrorNotification).
                            addErrorNotification(transactionId, resD, authorizedAmount);

                            Logger.log(TAG, "    error", logLevel);

                            // Only result 0097 (a stored transaction the gateway refused) is
                            // kept as an error record in the user's preferences.
                            if ("0097".equals(res))
                            {
                                StoredTxnResponseHandler.this.saveErrorRecord(transactionId, res);
                            }
                        }
                    }
                }
                else if (RoamAction.DeleteStoredTransaction.toString().equals(gatewayMessage))
                {
                    Logger.log(TAG, "DeleteStoredTransaction: " + pendingTxnIds.get(0), logLevel);
                    Logger.log(TAG, "    result: " + res, logLevel);

                    // A failed deletion only raises a notice with fixed id 3+1 = 4, which each
                    // later failure replaces. The chain continues either way.
                    if (!"0000".equals(res))
                    {
                        Logger.log(TAG, "    not deleted", logLevel);

                        String transactionId = pendingTxnIds.get(0);

                        addNotDeletedNotification(transactionId);
                    }
                }
                else if (RoamAction.EmailReceipt.toString().equals(gatewayMessage))
                {
                    Logger.log(TAG, "EmailReceiptInBackground: " + pendingTxnIds.get(0), logLevel);
                    Logger.log(TAG, "    result: " + res, logLevel);

                    // A failed receipt email only raises the fixed-id notice; the transaction
                    // stays counted as uploaded.
                    if (!"0000".equals(res))
                    {
                        Logger.log(TAG, "    receipt not sent", logLevel);
                        addEmailNotSentNotification(pendingTxnIds.get(0));
                    }
                }
                else
                {
                    Logger.log(TAG, "    unknown: " + gatewayMessage, logLevel);
                }

                // Every branch that did not return early ends here, so the head id is removed
                // exactly once per finished transaction.
                Logger.log(UploadTask.this.TAG, "upload complete for: " + pendingTxnIds.get(0), logLevel);
                pendingTxnIds.remove(0);

                // The next transaction is sent only while ids remain and no stopping code is set;
                // otherwise the phase ends, and any remaining ids are left unsent.
                if (pendingTxnIds.size() > 0 && errorCode == null)
                {
                    uploadStoredTransaction();
                }
                else
                {
                    onStoredTransactionsUploaded();
                }
            }

            /**
             * Returns null instead of throwing when the currency or amount is missing or invalid,
             * so a bad amount never stops the chain.
             */
            private String formatAmount(Map<String, String> result, String amountTag)
            {
                try
                {
                    String currencyCode = result.get("DF4C");
                    BigDecimal amount = new BigDecimal(result.get(amountTag));

                    return CurrencyUtils.formatCurrency(currencyCode, amount);
                }
                catch (Exception e)
                {
                    Logger.log(TAG, "Error formatting amount: " + e, DEBUG);
                }

                return null;
            }

            /**
             * Adds one JSON entry for the failed transaction to the "STORED_TXN_ERRORS" string set
             * in the preferences of the paired user.
             */
            private void saveErrorRecord(String transactionId, String displayErrorCode)
            {
                String username = PairedDeviceStore.getString2("username", "");
                ErrorRecord record = new ErrorRecord(transactionId, displayErrorCode);
                // Preferences are prepared for this username before they are read, so the set is
                // read from the same store it is written back to.
                CommonUtils.migratePreferences(username);
                SharedPreferences preferences = CommonUtils.getPreferences(username);

                // Copy the stored set, the one returned by the preferences must not be modified
                Set<String> storedErrors = preferences.getStringSet("STORED_TXN_ERRORS", null);
                Set<String> errors = storedErrors == null ? new HashSet<String>() : new HashSet<String>(storedErrors);

                // The entry is stored as a JSON string with "id" and "code" keys, which
                // ErrorRecord.fromJson reads back. An identical entry for the same id and code is
                // kept only once, because the preferences hold a set.
                JSONObject data = new JSONObject();

                try
                {
                    data.put("id", record.transactionId);
                    data.put("code", record.code);
                }
                catch (JSONException e)
                {
                    Logger.logException("u0$b", e);
                }

                errors.add(data.toString());

                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet("STORED_TXN_ERRORS", errors);
                // apply() writes the set back asynchronously, without blocking the thread that
                // delivered the reply.
                editor.apply();
            }
       }


        /**
         * Uploads a stored transaction
         */
        private void uploadStoredTransaction()
        {
            Logger.log(TAG, "uploadStoredTransaction", DEBUG);

            // The progress notification is refreshed before each sale, so it shows the transaction
            // about to be sent.
            updateProgressNotification();

            TransactionProcessor processor = sdk.sessionManager;
            String storedTxnId = pendingTxnIds.get(0);
            // The sale's reply is routed to UploadStoredTransactionInBackground, which is
            // registered to storedTxnHandler on the session manager.
            processor.processor.startSale(storedTxnId, new RouterCallback<String, String>(processor, ServerRequest.UploadStoredTransactionInBackground));
        }


        private void addErrorNotification(String transactionId, String errorId, String amount)
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_error_title);
            // The error content is filled with the amount first and the transaction id second, in
            // the order the string resource expects.
            String message = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_error_content), amount, transactionId);

            // The error code is only shown depending on the configured log level
            if (3 <= Logger.minLevel.ordinal())
            {
                // The error id is appended in parentheses only when Logger.minLevel has an ordinal
                // of 3 or more.
                message = message + "(" + errorId + ") ";
                Logger.log(TAG, "addErrorNotification: " + message, DEBUG);
            }

            // The pre-increment gives each error notification a new id, so several errors stay
            // visible side by side.
            showNotification(++notificationId, Notification.PRIORITY_HIGH, android.R.drawable.stat_notify_error, message, title, message);
        }

        private void addPartiallyApprovedNotification(String gatewayTransactionId, String authorizedAmount, String approvedAmount)
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_partiallyapproved_title);
            String message = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_partiallyapproved_content), authorizedAmount, approvedAmount, gatewayTransactionId);

            // Incrementing before use matches addErrorNotification, so partial-approval, decline
            // and error notices share one id sequence starting at 6.
            notificationId++;
            Logger.log(TAG, "addPartiallyApprovedNotification: " + gatewayTransactionId, DEBUG);
            showNotification(notificationId, Notification.PRIORITY_HIGH, android.R.drawable.stat_sys_warning, message, title, message);
        }

        private void addDeclineNotification(String gatewayTransactionId, String authorizedAmount)
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_decline_title);
            String message = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_decline_content), authorizedAmount);

            notificationId++;
            Logger.log(TAG, "addDeclineNotification: " + gatewayTransactionId, DEBUG);
            showNotification(notificationId, Notification.PRIORITY_HIGH, android.R.drawable.stat_sys_warning, message, title, message);
        }

        private void addNotDeletedNotification(String gatewayTransactionId)
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_notdeleted_title);
            String message = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_notdeleted_content), gatewayTransactionId);

            // Fixed id 4 means only the latest not-deleted notice stays visible.
            showNotification(4, Notification.PRIORITY_HIGH, android.R.drawable.stat_notify_error, message, title, message);
        }

        private void addEmailNotSentNotification(String errorId)
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_emailnotsent_title);
            String message = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_emailnotsent_content), errorId);

            // Fixed id 3 is shared by the post auth and stored transaction phases, so a newer
            // email failure replaces the older notice.
            showNotification(3, Notification.PRIORITY_HIGH, android.R.drawable.stat_notify_error, message, title, message);
        }

        private void updateProgressNotification()
        {
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_progress_ticker);
            // This shows the position of the item about to be sent; for example, with 2 post auth
            // infos, 1 refund and 3 stored transactions (total 6), the refund after two successful
            // post auth infos shows 3 of 6.
            String content = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_progress_title), getUploadedCount() + 1, getTotalCount());

            Logger.log(TAG, "updateProgressNotification: " + content, DEBUG);

            NotificationManager notificationManager = this.notificationManager;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "UPLOADSTOREDTXNS");
            long when = System.currentTimeMillis();
            builder.setWhen(when);
            builder.setTicker(title);
            builder.setContentTitle(content);
            builder.setSmallIcon(android.R.drawable.stat_sys_upload);
            builder.setLargeIcon(icon);
            // The progress notice is ongoing and not auto-cancelled, so only onCompleted's
            // cancel(1), or cancelAll on the next run, removes it.
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            int maxProgress = getTotalCount();
            int progress = getUploadedCount() + 1;

            // The bar uses the same numbers as the text. If items are skipped, progress can stay
            // behind the real position because only finished items are counted.
            builder.setProgress(maxProgress, progress, false);

            Notification notification = builder.build();

            // Id 1 is reused, so each call replaces the previous progress notice instead of adding
            // a new one.
            int notificationId = 1;
            notificationManager.notify(notificationId, notification);
        }

        /**
         * Builds a dismissable notification; the content is shown both as the collapsed text and,
         * through BigTextStyle, in full when expanded.
         */
        private void showNotification(int notificationId, int priority, int icon, String ticker, String title, String content)
        {
            Logger.log(TAG, "showNotification: " + notificationId + " " + title + " " + content, DEBUG);

            NotificationManager notificationManager = this.notificationManager;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "UPLOADSTOREDTXNS");
            long when = System.currentTimeMillis();
            builder.setWhen(when);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(content);
            builder.setStyle(style);
            builder.setContentText(content);
            builder.setSmallIcon(icon);
            builder.setLargeIcon(this.icon);
            builder.setPriority(priority);
            builder.setContentIntent(pendingIntent);
            // Unlike the progress notice, these notices close when tapped and can be swiped away.
            builder.setAutoCancel(true);
            builder.setOngoing(false);

            notificationManager.notify(notificationId, builder.build());
        }


        /**
         * Adds a transaction to the list of pending transactions if it has an
         * actual transaction id.
         * @param index The index of the transaction in the response
         * @param txnId The transaction to send to the gateway
         * @param reportedCount The number of transactions
         * @return True, if the transaction has an ID; false otherwise.
         */
        private boolean addStoredTransaction(int index, String txnId, int reportedCount)
        {
            // An empty id ends the queuing for this response, and the caller stops its loop on the
            // false result.
            if (TextUtils.isEmpty(txnId))
            {
                // The total becomes the number of ids queued so far, because the index equals the
                // number of entries added before this one.
                storedTxnTotal = index;

                Logger.log(TAG, "stored txn count(" + storedTxnTotal + ") differs from reported txn count(" + reportedCount + ")", DEBUG);
                return false;
            }
            else
            {
                pendingTxnIds.add(txnId);
                return true;
            }
        }


        /**
         * Called when the upload has finished or stopped on an error
         */
        private void onCompleted()
        {
            Logger.log(TAG, "onCompleted", DEBUG);

            // The ongoing progress notice (id 1) is removed, and the summary is posted under id 2
            // with the final uploaded and total counts.
            notificationManager.cancel(1);
            String title = context.getResources().getString(R.string.fivexofflinetransactions_notification_complete_title);
            String ticker = context.getResources().getString(R.string.fivexofflinetransactions_notification_complete_title);
            String content = String.format(context.getResources().getString(R.string.fivexofflinetransactions_notification_complete_content), getUploadedCount(), getTotalCount());
            Logger.log(TAG, "showCompleteNotification: " + content, DEBUG);

            showNotification(2, Notification.PRIORITY_DEFAULT, android.R.drawable.stat_sys_upload_done, title, ticker, content);

            // Clearing the outer field lets isUploading() return false and lets start() create a
            // new task.
            uploadTask = null;
            Logger.log(TAG, "   uploaded post auth info count: " + uploadedPostAuthInfo, DEBUG);
            Logger.log(TAG, "uploaded post auth refunds count: " + uploadedRefunds, DEBUG);
            Logger.log(TAG, "       uploaded stored txn count: " + uploadedStoredTxns, DEBUG);

            // The pending post auth flag is cleared only when every item counted in the total
            // finished its chain. Any skipped, failed or stopped item leaves it set.
            if (getUploadedCount() >= getTotalCount())
            {
                sdk.transactionManager.hasPendingPostAuth = false;
            }
            // Null when the run ended without a stopping code; otherwise the code that stopped it.
            lastError = errorCode;

            Intent intent = new Intent();
            intent.setAction("com.valnetia.intent.BROADCAST_ACTION_UPLOAD_5X_OFFLINE_TRANSACTIONS_COMPLETED");
            // Completion is announced through LocalBroadcastManager, so only receivers in this
            // app's process receive it.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


        /**
         * Gets the total number of transactions uploaded
         * @return The total number of transactions uploaded
         */
        private int getUploadedCount()
        {
            // This is the sum of the three phase counters, used for the progress position and the
            // summary.
            int uploadedCount = 0;

            uploadedCount += uploadedPostAuthInfo; // Post Auth Info
            uploadedCount += uploadedRefunds; // Post Auth Refunds
            uploadedCount += uploadedStoredTxns; // Stored Transactions

            return uploadedCount;
        }


        /**
         * Gets the initial total number of transactions to upload
         * @return The initial total number of transactions to upload
         */
        private int getTotalCount()
        {
            // These totals are fixed at load time and do not shrink as items are removed, so the
            // denominator stays the same during a run.
            int totalCount = 0;

            totalCount += postAuthInfoTotal; // Post Auth Info
            totalCount += refundTotal; // Post Auth Refunds
            totalCount += storedTxnTotal; // Stored Transactions

            return totalCount;
        }


        @Override
        public void run()
        {
            // The starting state is 0 (load first) when no response was given, and 1 (use the
            // given response) otherwise. The break at the end of the loop body leaves after one
            // pass, so only the starting state runs.
            for (int state = (storedTxnResponse == null) ? 0 : 1; state < 2; state++)
            {
                switch (state)
                {
                    case 0:
                        // Load Stored Transactions
                        ServerRequest request = ServerRequest.GetStoredTransactionsInBackground;
                        Logger.log(TAG, "initiateGetStoredTransactionData", DEBUG);

                        // The handler is registered before the request is sent, so the reply
                        // cannot arrive before there is a handler to take it.
                        sdk.transactionManager.registerEventHandler(request, storedTxnLoadHandler);
                        TransactionManager2 manager = sdk.transactionManager;
                        Logger.log("c", "GetStoredTransactionsInBackground", Logger.LogLevel.VERBOSE);
                        ((TransactionGateway) manager.gateway).getStoredTransactions2(manager.newTransactionCallback(request));
                        break;
                    case 1:
                        onStoredTransactionsLoaded();
                        break;
                }

                break;
            }
        }
    }


    /**
     * A transaction id and error code pair, saved as JSON in the preferences by saveErrorRecord
     * and read back by fromJson.
     */
    public static final class ErrorRecord
    {
        public final String transactionId;
        public final String code;

        public ErrorRecord(String transactionId, String code)
        {
            this.transactionId = transactionId;
            this.code = code;
        }


        /**
         * Creates an error record from a JSON string.
         * @param json The JSON string which contains the transaction id and error code
         * @return A new ErrorRecord, or null if the JSON could not be parsed
         */
        public static ErrorRecord fromJson(String json)
        {
            ErrorRecord record = null;

            try
            {
                JSONObject data = new JSONObject(json);
                // getString throws JSONException when either key is missing, so a malformed or
                // incomplete entry is logged and returned as null.
                record = new ErrorRecord(data.getString("id"), data.getString("code"));
            }
            catch (JSONException e)
            {
                Logger.logException("u0$b", e);
            }

            return record;
        }
    }
}
