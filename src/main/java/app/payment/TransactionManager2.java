/*
 * Sends transaction requests to the gateway and keeps post-auth records in the local store,
 * routing replies through the inherited EventRouter by ServerRequest type. Each gateway call gets
 * a RouterCallback for its type, so the reply reaches the registered handler or waits for one.
 * Store writes and deletes run as AsyncTasks on processor.storage, away from the main thread. Each
 * task's onPostExecute builds a reply map with a DF39 result value and posts it under the matching
 * type. The stored-transactions callback refreshes responseData, both pending lists and
 * hasPendingPostAuth before it forwards its reply.
 */
package app.payment;

import android.os.AsyncTask;

import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import payment.device.ReaderFeature;
import payment.device.ReaderHandle;
import app.payment2.TransactionGateway;
import app.roam.model.ProductItem;
import app.roam.model.TransactionBasket;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;
import app.roam.types.ServerRequest;
import app.storage.secure.TransactionStoreProxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings together the server gateway and the post-auth transaction store.
 */
public final class TransactionManager2 extends EventRouter {

    /**
     * Every request method casts this to TransactionGateway, so the object passed to the
     * constructor must be one.
     */
    public ReaderFeature gateway;
    /**
     * The constructor does not set this. StoredTransactionsCallback checks it for null, but the
     * tasks read processor.storage directly, so it must be assigned before any task runs.
     */
    public StorageManager processor;

    /**
     * The last GetStoredTransactions response; its DF6E value feeds hasPendingPostAuth.
     */
    public Map<String, String> responseData;
    public List<TransactionBasket> postAuthInfos;
    public List<TransactionBasket> postAuthRefunds;
    /**
     * True when either pending list is non-empty or the last stored-transactions response has a
     * DF6E count above zero; shutDown resets it to false.
     */
    public boolean hasPendingPostAuth;

    public TransactionManager2(PaymentCore core, ReaderFeature cm) {
        super(core);
        gateway = cm;
    }

    @Override
    public void shutDown() {
        Logger.log("c", "ShutDown", Logger.LogLevel.VERBOSE);
        resetLists();
        hasPendingPostAuth = false;
        super.shutDown();
    }

    /**
     * The constructor does not call this, so these fields stay null until resetLists or the
     * stored-transactions callback fills them.
     */
    public void resetLists() {
        responseData = new HashMap<String, String>();
        postAuthInfos = new ArrayList<TransactionBasket>();
        postAuthRefunds = new ArrayList<TransactionBasket>();
    }

    /**
     * Uploads a signature for the transaction; the one-shot callback posts the reply under
     * whichever type the caller passes.
     */
    public final void dispatchRequest(String transactionId, String signature, ServerRequest type, boolean signed) {
        RouterCallback<String, String> handler =  new RouterCallback<String, String>(this, type);
        ((TransactionGateway) gateway).uploadSignature2(handler, transactionId, signature, signed);
    }

    /**
     * Uses StoredTransactionsCallback instead of a plain RouterCallback, so the pending lists are
     * refreshed before the reply is forwarded.
     */
    public void getStoredTransactions() {
        Logger.log("c", "GetStoredTransactions", Logger.LogLevel.VERBOSE);

        ((TransactionGateway) gateway).getStoredTransactions2(newTransactionCallback(ServerRequest.GetStoredTransactions));
    }

    public void sendEmailReceipt(String basketId, String email) {
        ServerRequest type = ServerRequest.SendEmailReceipt;

        Logger.log("c", "EmailReceipt", Logger.LogLevel.VERBOSE);
        Logger.log("c", "EmailReceipt: " + email, Logger.LogLevel.DEBUG);

        // With an offline login the receipt goes to the stored-receipt call. A null email is
        // answered at once with a built error map through postResponse, and the gateway is not
        // called.
        if (core.serviceManager.offlineLogin) {
            if (email == null) {
                HashMap<String, String> errors = new HashMap<String, String>();
                errors.put("DF39", "2114");
                errors.put("DF48", RoamAction.EmailReceipt.toString());
                // Runs on the calling thread, so a registered handler gets this error before
                // sendEmailReceipt returns; otherwise it is saved for replay.
                postResponse(type, errors);
            } else {
                ((TransactionGateway) gateway).emailReceiptStored(
                        new RouterCallback<String, String>(this, type),
                        basketId, email);
            }

        } else {
            ((TransactionGateway) gateway).sendEmailReceipt2(
                    new RouterCallback<String, String>(this, type),
                    basketId, email);
        }
    }

    /**
     * Keeps a refund of an approved payment in the local store, to be sent once the sale's card
     * data may go; the reply comes under StorePostAuthRefund.
     */
    public void storePostAuthRefund(TenderType2 tenderType, String originalClientTransactionId, String originalTransactionId,
                                    String gatewayPaymentId, String clientTransactionId, String clerkId, String action,
                                    String cardLabel, BigDecimal amount) {
        // The fields are stored under the tag keys the store record uses, and the amount is
        // formatted with CurrencyUtils.toAmountString before it is saved.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("DFE1", tenderType.toString());
        data.put("DF48", action);
        data.put("DFD4", originalClientTransactionId);
        data.put("DF3C", originalTransactionId);
        data.put("GatewayPaymentId", gatewayPaymentId);
        data.put("DFD0", clientTransactionId);
        data.put("ClerkId", clerkId);
        data.put("DF74", cardLabel);
        data.put("DF24", CurrencyUtils.toAmountString(amount));
        // The task saves in the background and then posts a reply under StorePostAuthRefund that
        // echoes the DF24 amount.
        new StoreRefundTask(data).execute();
    }

    /** The receipt address of a payment whose data is kept until it may go, stored with it. */
    public void storePostAuthInfoEmailAddress(String clientTransactionId, String email) {
        // DFD0 is the key StoreAuthInfoTask looks up, so this merges the email into the existing
        // record for that transaction when there is one.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("DFD0", clientTransactionId);
        data.put("DF36", email);
        // Without sale items the task replies under StorePostAuthInfo.
        createAuthInfoTask(data).execute();
    }

    /** Closes the transaction at the gateway, with the receipt address given; the reply comes under UpdateTransaction. */
    public void updateTransaction(String transactionId, String email) {
        ((TransactionGateway) gateway).updateTransaction2(new RouterCallback<String, String>(this, ServerRequest.UpdateTransaction),
                transactionId, email, false, core.serviceManager.offlineLogin);
    }

    public StoredTransactionsCallback newTransactionCallback(ServerRequest type) {
        return new StoredTransactionsCallback(this, type);
    }

    public StoreAuthInfoTask createAuthInfoTask(Map<String, String> data) {
        return new StoreAuthInfoTask(data);
    }

    /**
     * With a non-null item list the task replies under StorePostAuthSaleData instead of
     * StorePostAuthInfo.
     */
    public StoreAuthInfoTask createSaleDataTask(Map<String, String> data, List<ProductItem> items) {
        return new StoreAuthInfoTask(data, items);
    }

    /**
     * Loads the locally stored post-auth transactions when the stored transactions response arrives.
     */
    public class StoredTransactionsCallback extends RouterCallback<String, String> {

        public StoredTransactionsCallback(EventRouter manager, ServerRequest type) {
            super(manager, type);
        }

        /**
         * Only the GetStoredTransactions type updates the shared fields; for any other type the
         * response is just forwarded.
         */
        @Override
        public void onResponse(Map<String, String> response) {
            if (ServerRequest.GetStoredTransactions == eventType) {
                responseData = response;

                // A store lookup that throws leaves that list empty, so one failing status query
                // does not block the other or the reply.
                if (processor != null) {
                    // A failed store lookup counts as no stored transactions
                    try {
                        postAuthInfos = ((TransactionStoreProxy) processor.storage)
                                .getByStatus(TransactionBasket.TransactionStatus2.POSTAUTHINFO);
                    } catch (Exception e) {
                        postAuthInfos = new ArrayList<TransactionBasket>();
                    }

                    try {
                        postAuthRefunds = ((TransactionStoreProxy) processor.storage)
                                .getByStatus(TransactionBasket.TransactionStatus2.POSTAUTHREFUND);
                    } catch (Exception e) {
                        postAuthRefunds = new ArrayList<TransactionBasket>();
                    }
                } else {
                    postAuthInfos = new ArrayList<TransactionBasket>();
                    postAuthRefunds = new ArrayList<TransactionBasket>();
                }

                // For example, with both lists empty and DF6E "2" this is true; with DF6E "0" or
                // absent it is false.
                hasPendingPostAuth = postAuthInfos.size() > 0 || postAuthRefunds.size() > 0 ||
                        (responseData != null && responseData.get("DF6E") != null
                        && Integer.parseInt(responseData.get("DF6E")) > 0);
            }
            // Forwarded only after the fields are updated, so a handler that reads them sees the
            // new values; the superclass call also disables further responses.
            super.onResponse(response);
        }
    }

    /**
     * Stores the sale request info or sale data response in background.
     */
    public class StoreAuthInfoTask extends AsyncTask<Void, Void, Boolean> {
        public Map<String, String> infoData;
        public List<ProductItem> saleItems;

        public StoreAuthInfoTask(Map<String, String> data) {
            infoData = data;
        }

        public StoreAuthInfoTask(Map<String, String> data, List<ProductItem> items) {
            infoData = data;
            saleItems = items;
        }

        @Override
        public Boolean doInBackground(Void... v) {
            boolean ret;

            Logger.log("c", "StorePostAuthInfoTask: storing info transaction.", Logger.LogLevel.DEBUG);
            Logger.logMap("c", null, infoData, Logger.LogLevel.DEBUG);

            // The basket id in DFD0 decides between creating a new record and updating an existing
            // one.
            TransactionBasket basket = ((TransactionStoreProxy) processor.storage).getByBasketId(infoData.get("DFD0"));
            if (basket == null) {
                basket = new TransactionBasket(infoData, saleItems);
                // A new record always starts with POSTAUTHINFO status, which is the status the
                // stored-transactions callback later queries.
                basket.status = TransactionBasket.TransactionStatus2.POSTAUTHINFO;
                ret = ((TransactionStoreProxy) processor.storage).save(new TransactionBasket(basket));

            } else {
                HashMap<String, String> combinedData = new HashMap<String, String>();
                combinedData.putAll(basket.data);
                // infoData is added second, so its values win: an existing {DF36: a, DF24: 10.00}
                // merged with {DF36: b} gives {DF36: b, DF24: 10.00}.
                combinedData.putAll(infoData);
                basket.setData(combinedData);
                // When items are given, the record is rebuilt from the merged data and the items,
                // keeping the stored status.
                if (saleItems != null) {
                    TransactionBasket withItems = new TransactionBasket(combinedData, saleItems);
                    withItems.status = basket.status;
                    basket = withItems;
                }
                ret = ((TransactionStoreProxy) processor.storage).update(new TransactionBasket(basket));
            }
            return ret;
        }

        @Override
        public void onPostExecute(Boolean result) {
            HashMap<String, String> response = new HashMap<String, String>();
            // The background result becomes DF39: true gives "0000", false gives "0006".
            response.put("DF39", result ? "0000" : "0006");
            response.put("DF48", saleItems != null ?
                    RoamAction.StorePostAuthSaleData.toString() :
                    RoamAction.StorePostAuthInfo.toString());
            // The reply type follows the same saleItems test as DF48, so the data and the type
            // always name the same action.
            postResponse(saleItems != null? ServerRequest.StorePostAuthSaleData : ServerRequest.StorePostAuthInfo, response);
        }

    }

    /**
     * Stores the refund transaction in background.
     */
    public class StoreRefundTask extends AsyncTask<Void, Void, Boolean> {
        public Map<String, String> refundData;
        public StoreRefundTask(Map<String, String> data) {
            refundData = data;
        }

        @Override
        public Boolean doInBackground(Void... v) {
            Logger.log("c", "StorePostAuthRefundTask: storing refund transaction.", Logger.LogLevel.DEBUG);
            Logger.logMap("c", null, refundData, Logger.LogLevel.DEBUG);

            // Each refund is saved as a new record with POSTAUTHREFUND status, without looking up
            // an existing basket first.
            TransactionBasket basket = new TransactionBasket(refundData);
            basket.status = TransactionBasket.TransactionStatus2.POSTAUTHREFUND;
            return ((TransactionStoreProxy) processor.storage).save(new TransactionBasket(basket));
        }

        @Override
        public void onPostExecute(Boolean result) {
            HashMap<String, String> response = new HashMap<String, String>();
            response.put("DF39", result ? "0000" : "0006");
            response.put("DF48", RoamAction.StorePostAuthRefund.toString());
            // The amount is echoed back so the handler can match the reply to the refund it
            // stored.
            response.put("DF24", refundData.get("DF24"));
            postResponse(ServerRequest.StorePostAuthRefund, response);
        }
    }

    /**
     * Delete the POST auth transaction in background.
     */
    public class DeleteTransactionTask extends AsyncTask<Void, Void, Boolean> {
        public String transactionId = null;
        public DeleteTransactionTask(String data) {
            transactionId = data;
        }

        @Override
        public Boolean doInBackground(Void... v) {
            boolean ret;

            ReaderHandle store = processor.storage;
            // Any exception from the store is logged and counted as a failed delete instead of
            // leaving the task without a result.
            try {
                ret = ((TransactionStoreProxy) store).removeByBasketId(transactionId);
            } catch (Exception e) {
                Logger.logException("h", e);
                ret = false;
            }

            return ret;
        }

        @Override
        public void onPostExecute(Boolean result) {
            HashMap<String, String> response = new HashMap<String, String>();
            response.put("DF39", result ? "0000" : "0006");
            response.put("DF48", RoamAction.DeletePostAuthTransaction.toString());
            // The reply goes out under DeletePostAuthTransactionInBackground, while DF48 carries
            // the DeletePostAuthTransaction action.
            postResponse(ServerRequest.DeletePostAuthTransactionInBackground, response);
        }
    }

    /**
     * Posts the data to the given URI through the gateway's retrying call; the reply comes under
     * PostDataForAppLink.
     */
    public void postTransactionData(String uri, String token, String urlData) {
        Logger.log("c", "postTransactionDataToCallbackURL", Logger.LogLevel.VERBOSE);
        RouterCallback<String, String> handler =  new RouterCallback<String, String>(TransactionManager2.this, ServerRequest.PostDataForAppLink);
        ((TransactionGateway) gateway).postWithRetry(uri, token, urlData, handler, 0);
    }
}
