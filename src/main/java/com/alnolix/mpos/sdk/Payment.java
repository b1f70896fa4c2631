/*
 * Exposes card-payment operations and routes their results back to the caller. Most process
 * methods check their arguments with InputParameterValidation, then pass a Runnable to the shared
 * Runner that calls the matching NativeHelper method with the caller's own callback. The four
 * secure card entry methods take no callback. Instead they give NativeHelper a ForwardingCallback,
 * which looks up the callback stored by registerCallback under currentTransactionId. A result that
 * arrives before its callback is registered is kept in savedResponses and delivered when
 * registerCallback is later called with that id.
 */
package com.alnolix.mpos.sdk;

import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionTypeSelectionCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.AVSOnlyTransactionRequest;
import com.alnolix.mpos.sdk.request.BalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditReauthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditResaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditRefundTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentWithCardReaderTransactionRequest;
import com.alnolix.mpos.sdk.request.PartialVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.RefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.request.SaleTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The callbacks map, savedResponses and currentTransactionId are instance fields, so each Payment
 * instance keeps its own routing state. A registerCallback call on one instance has no effect on
 * ForwardingCallback objects that belong to another instance.
 */
public class Payment {
    /**
     * Maps a transaction id to the callback that receives that transaction's progress and final
     * result. An entry is removed as soon as its done call has been delivered. The map's own
     * monitor is the lock that serialises all routing, registration and delivery of saved
     * responses.
     */
    public final Map<String, TransactionCallback> callbacks = new HashMap<>();
    // Responses that arrived before a callback was registered, keyed by transaction id
    public final Map<String, Object> savedResponses = new HashMap<>();
    /**
     * Inner, non-static class, so every instance reads the enclosing Payment's maps and
     * currentTransactionId. It chooses the target by the id that is current when each event
     * arrives, not the id at construction. If registerCallback switches the id to T2 while a T1
     * transaction is still running, T1's later events go to T2's callback, or are saved under T2.
     */
    public class ForwardingCallback implements TransactionCallback {

        /**
         * Progress is delivered only to a callback that is already registered. Otherwise it is
         * logged and discarded, and unlike done it is never saved for later.
         */
        @Override
        public void updateProgress(final Integer statusCode, String statusMessage) {
            synchronized (callbacks) {
                // Reads the volatile field once, so the containsKey check and the get below use
                // the same id even if registerCallback changes the field between them.
                final String id = currentTransactionId;
                if (callbacks.size() > 0 && callbacks.containsKey(id)) {
                    Log.i("SecureCardEntry", "Callback found");
                    callbacks.get(id).updateProgress(statusCode, statusMessage);
                } else {
                    Log.i("SecureCardEntry", "No callback available to post progress message");
                }
            }
        }

        /**
         * Delivers the result at most once per registration, because the entry is removed right
         * after delivery. Example: after registerCallback("T1", cb), done(0, r) calls cb.done(0,
         * r) and removes T1. A second done for T1 then finds no callback and is stored in
         * savedResponses instead.
         */
        @Override
        public void done(Integer responseCode, TransactionResponse transactionResponse) {
            synchronized (callbacks) {
                if (callbacks.size() > 0 && callbacks.containsKey(currentTransactionId)) {
                    Log.i("SecureCardEntry", "Callback found");
                    callbacks.get(currentTransactionId).done(responseCode, transactionResponse);
                    // Removing the entry means a later registerCallback for the same id starts
                    // fresh. Any further done for this id takes the save path.
                    callbacks.remove(currentTransactionId); // Were done!
                } else {
                    Log.i("SecureCardEntry", "No callback available to post response");
                    // Called while the callbacks lock is held. saveResponse then takes the
                    // savedResponses lock, which gives the same callbacks-then-savedResponses
                    // order as postSavedResponse. If no id was ever registered,
                    // currentTransactionId is null, and HashMap accepts the response under a null
                    // key.
                    saveResponse(responseCode, transactionResponse);
                }
            }
        }

        /**
         * Ignores the request. Neither the list nor the selection callback is used or forwarded to
         * the registered TransactionCallback.
         */
        @Override
        public void applicationSelection(List<ApplicationIdentifier> list, ApplicationSelectionCallback applicationSelection) {
            // not supported
        }
    }

    /**
     * Stores the result under the id that is current at call time, not an id passed in. Only one
     * saved response is kept per id, so a second save for the same id replaces the first.
     */
    public final void saveResponse(final Integer responseCode, TransactionResponse transactionResponse) {
        Log.i("SecureCardEntry", "Saving transaction response");
        synchronized (savedResponses) {
            // The inner map holds exactly two entries, the Integer code and the
            // TransactionResponse. The key strings must match the ones postSavedResponse reads
            // back.
            HashMap<String, Object> responses = new HashMap<String, Object>();
            responses.put("PAYMENT_RESPONSE_CODE", responseCode);
            responses.put("PAYMENT_RESPONSE", transactionResponse);
            savedResponses.put(currentTransactionId, responses);
        }
    }

    /**
     * The parameter shadows the field, so delivery uses the id passed in, not
     * currentTransactionId. Precondition: both callbacks and savedResponses hold an entry for this
     * id. Otherwise get returns null and the dereference on the next lines throws
     * NullPointerException. registerCallback calls this only after it has stored the callback and
     * seen the saved key.
     */
    public final void postSavedResponse(final String currentTransactionId) {
        Log.i("SecureCardEntry", "Posting saved response");
        // Takes callbacks first and savedResponses second, the same order as the
        // done-to-saveResponse path, so the two paths cannot wait on each other in opposite order.
        // When reached from registerCallback, the callbacks monitor is already held, and Java
        // monitors are reentrant.
        synchronized (callbacks) {
            synchronized (savedResponses) {
                HashMap<String, Object> responses = (HashMap<String, Object>) savedResponses.get(currentTransactionId);
                // The casts undo the wrapping done by saveResponse. The code goes in as Integer
                // and the response as TransactionResponse.
                callbacks.get(currentTransactionId).done((Integer) responses.get("PAYMENT_RESPONSE_CODE"), (TransactionResponse) responses.get("PAYMENT_RESPONSE"));
                // Both maps are cleared for this id, so the saved result is delivered only once
                // and the callback is not reused.
                callbacks.remove(currentTransactionId); // Were done!
                savedResponses.remove(currentTransactionId);
            }
        }
    }

    /**
     * Only one transaction id is current at a time. volatile makes a write from registerCallback
     * visible to whichever thread runs ForwardingCallback, even though that write happens outside
     * the callbacks lock.
     */
    public volatile String currentTransactionId;
    public void registerCallback(String transactionId, TransactionCallback callback) {
        // Set before the lock is taken, so ForwardingCallback events may switch to the new id
        // slightly before its callback is in the map. An event in that gap finds no entry:
        // progress is dropped and done is saved, then delivered by the containsKey check below
        // once this method holds the lock.
        currentTransactionId = transactionId;
        synchronized (callbacks) {
            Log.i("SecureCardEntry", "Saving callback");
            // put replaces any callback already registered for the same id, so only the latest one
            // receives the result.
            callbacks.put(transactionId, callback);
            // This check runs under the callbacks lock, which ForwardingCallback.done also holds
            // while it saves. A done cannot therefore slip in between this check and the delivery.
            // Example: done arrives for T3, finds no callback and is saved; registerCallback("T3",
            // cb) then finds the key and calls cb.done at once.
            if (savedResponses.containsKey(transactionId)){
                Log.i("SecureCardEntry", "Saved response found");
                postSavedResponse(transactionId);
            } else {
                Log.i("SecureCardEntry", "No saved response found");
            }
        }
    }

    /**
     * Takes no argument and validates nothing. The abort request is queued through Runner like the
     * transaction calls, rather than calling NativeHelper on the calling thread.
     */
    public void abortTransaction() {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.abortTransaction();
            }
        });
    }

    /**
     * A null callback is rejected here, before anything is handed to Runner, so no Runnable is
     * queued for it.
     */
    public void getPendingTransactions(final GetPendingTransactionsCallback getPendingTransactions) {
        InputParameterValidation.requiresNonNull(getPendingTransactions, "Callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getPendingTransactions(getPendingTransactions);
            }
        });
    }

    /**
     * Returns a constant and consults no transaction state.
     */
    @Deprecated
    public String getReferenceForTransactionWithPendingSignature() {
        return "";
    }

    /**
     * Unlike most methods here, this calls NativeHelper directly on the calling thread instead of
     * going through Runner, and returns its answer synchronously.
     */
    public boolean hasPendingTransactions() {
        return NativeHelper.hasPendingTransactions();
    }

    /**
     * Takes no argument, so only the Runner handoff happens and no validation is needed.
     */
    public void ignorePendingReversalsBeforeNextTransaction() {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.ignorePendingReversalsBeforeNextTransaction();
            }
        });
    }

    /**
     * The id is checked for null before it is captured by the Runnable. NativeHelper never
     * receives a null id from this method.
     */
    public void ignorePendingTransaction(final String transactionID) {
        InputParameterValidation.requiresNonNull(transactionID, "transactionID cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.ignorePendingTransaction(transactionID);
            }
        });
    }

    /**
     * The caller's callback goes straight to NativeHelper, not through ForwardingCallback. This
     * path and the other callback-taking process methods therefore never touch callbacks,
     * savedResponses or currentTransactionId. The request and callback are captured as final
     * locals by the anonymous Runnable.
     */
    public void processAVSOnlyTransactionWithCardReader(final AVSOnlyTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processAVSOnlyTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Needs a third callback for transaction type selection. Both callback checks use the same
     * message, so the exception text does not say which one was null.
     */
    public void processBalanceInquiryWithCardReader(final BalanceInquiryTransactionRequest transactionRequest, final TransactionCallback callback, final TransactionTypeSelectionCallback transactionTypeSelectionCallback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        InputParameterValidation.requiresNonNull(transactionTypeSelectionCallback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processBalanceInquiryWithCardReader(transactionRequest, callback, transactionTypeSelectionCallback);
            }
        });
    }

    /**
     * Uses the common pattern: null checks on the request and callback, then one NativeHelper call
     * inside a Runnable given to Runner.
     */
    public void processCashRefundTransaction(final CashRefundTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCashRefundTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * The public name says processCashTransaction, but it takes a CashSaleTransactionRequest. The
     * request and callback are passed through unchanged.
     */
    public void processCashTransaction(final CashSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCashTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes no card reader argument. Only the request and callback are forwarded.
     */
    public void processCreditAuthAdjustTransaction(final CreditAuthAdjustTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditAuthAdjustTransaction(transactionRequest, callback);
            }
        });
    }

    public void processCreditAuthCompleteTransaction(final CreditAuthCompleteTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditAuthCompleteTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Forwards to NativeHelper.processAuthTransactionWithCardReader, whose name lacks the Credit
     * prefix of this public method.
     */
    public void processCreditAuthTransactionWithCardReader(final CreditAuthTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processAuthTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes a single callback, unlike processBalanceInquiryWithCardReader, which also requires a
     * TransactionTypeSelectionCallback.
     */
    public void processCreditBalanceInquiryWithCardReader(final CreditBalanceInquiryTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditBalanceInquiryWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Forwards to NativeHelper.processCreditForceTransactionWithCardReader. Searching NativeHelper
     * for the public name will not find the target.
     */
    public void processCreditForceSaleTransactionWithCardReader(final CreditForceSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditForceTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Uses the common pattern: validate, then queue a single NativeHelper call on Runner.
     */
    public void processCreditReauthTransaction(final CreditReauthTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditReauthTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes a CreditRefundTransactionRequest. The card-reader variant below uses
     * CreditCardRefundTransactionRequest and a different NativeHelper entry point.
     */
    public void processCreditRefundTransaction(final CreditRefundTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditRefundTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Separate from processCreditRefundTransaction: the request type differs and it forwards to
     * NativeHelper.processCreditRefundWithCardReader.
     */
    public void processCreditRefundWithCardReader(final CreditCardRefundTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditRefundWithCardReader(transactionRequest, callback);
            }
        });
    }

    public void processCreditResaleTransaction(final CreditResaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditResaleTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Uses the common pattern. The adjust request is passed through as-is.
     */
    public void processCreditSaleAdjustTransaction(final CreditSaleAdjustTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditSaleAdjustTransaction(transactionRequest, callback);
            }
        });
    }

    public void processCreditSaleTransactionWithCardReader(final CreditSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processCreditSaleTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Debit counterpart of processCreditBalanceInquiryWithCardReader, with the same two-argument
     * shape and no type-selection callback.
     */
    public void processDebitBalanceInquiryWithCardReader(final DebitBalanceInquiryTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processDebitBalanceInquiryWithCardReader(transactionRequest, callback);
            }
        });
    }

    public void processDebitRefundWithCardReader(final DebitCardRefundTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processDebitRefundWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Uses the common pattern with a DebitSaleTransactionRequest.
     */
    public void processDebitSaleTransactionWithCardReader(final DebitSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processDebitSaleTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Keyed variant without a card reader. The WithCardReader method below takes a different
     * request type and forwards to a different NativeHelper method.
     */
    public void processKeyedCreditAuthTransaction(final KeyedCreditAuthTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedCreditAuthTransaction(transactionRequest, callback);
            }
        });
    }

    public void processKeyedCreditAuthTransactionWithCardReader(final KeyedCreditAuthTransactionWithCardReaderRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedCreditAuthTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Forwards to NativeHelper.processKeyedCreditForceTransaction, whose name omits the Sale of
     * this public method.
     */
    public void processKeyedCreditForceSaleTransaction(final KeyedCreditForceSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedCreditForceTransaction(transactionRequest, callback);
            }
        });
    }

    public void processKeyedCreditRefundTransactionWithCardReader(final KeyedCreditRefundTransactionWithCardReaderRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedCreditRefundTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes a KeyedTokenEnrollmentTransactionRequest. The card-reader version below takes
     * KeyedTokenEnrollmentWithCardReaderTransactionRequest instead.
     */
    public void processKeyedTokenEnrollment(final KeyedTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedTokenEnrollment(transactionRequest, callback);
            }
        });
    }

    public void processKeyedTokenEnrollmentTransactionWithCardReader(final KeyedTokenEnrollmentWithCardReaderTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedTokenEnrollmentTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes a KeyedCardSaleTransactionRequest and forwards to
     * NativeHelper.processKeyedTransaction.
     */
    public void processKeyedTransaction(final KeyedCardSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedTransaction(transactionRequest, callback);
            }
        });
    }

    public void processKeyedTransactionWithCardReader(final KeyedCardSaleTransactionWithCardReaderRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Uses the common pattern, with a null check on both the request and the callback.
     */
    public void processPartialVoidTransaction(final PartialVoidTransactionRequest transactionRequest, final TransactionCallback callback){
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processPartialVoidTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Three-argument form like processSaleTransactionWithCardReader. Both callback checks share
     * one message here.
     */
    public void processRefundWithCardReader(final RefundTransactionRequest transactionRequest, final TransactionCallback callback, final TransactionTypeSelectionCallback transactionTypeSelectionCallback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        InputParameterValidation.requiresNonNull(transactionTypeSelectionCallback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processRefundWithCardReader(transactionRequest, callback, transactionTypeSelectionCallback);
            }
        });
    }

    /**
     * The third check names TransactionTypeSelectionCallback in its message. That makes a null
     * selection callback distinguishable from a null main callback, unlike the refund and balance
     * inquiry versions.
     */
    public void processSaleTransactionWithCardReader(final SaleTransactionRequest transactionRequest, final TransactionCallback callback,
                                                     final TransactionTypeSelectionCallback transactionTypeSelectionCallback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        InputParameterValidation.requiresNonNull(transactionTypeSelectionCallback, "TransactionTypeSelectionCallback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processSaleTransactionWithCardReader(transactionRequest, callback, transactionTypeSelectionCallback);
            }
        });
    }

    /**
     * Performs no null checks, and pan, expiry and cvv are passed through unchanged. Results go to
     * a new ForwardingCallback, so the caller must register its callback with registerCallback
     * under the transaction's id. Progress sent before registration is lost, while a final result
     * sent before registration is saved and delivered on registration.
     */
    public void processSecureCardEntry(final SCETransactionRequest transactionRequest, final String pan, final String expiry, final String cvv) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processSecureCardEntryTransaction(transactionRequest, pan, expiry, cvv, new ForwardingCallback());
            }
        });
    }

    /**
     * Same routing as processSecureCardEntry: no validation, and a fresh ForwardingCallback that
     * resolves its target through currentTransactionId when each event arrives.
     */
    public void processSecureCardEntryCreditAuth(final SCECreditAuthTransactionRequest transactionRequest, final String pan, final String expiry, final String cvv) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processSecureCardEntryCreditAuthTransaction(transactionRequest, pan, expiry, cvv, new ForwardingCallback());
            }
        });
    }

    /**
     * Same routing as the other secure card entry methods, for refunds. The result reaches the
     * callback registered for whatever id is current when done is called.
     */
    public void processSecureCardEntryCreditRefund(final SCECreditRefundTransactionRequest transactionRequest, final String pan, final String expiry, final String cvv) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processSecureCardEntryCreditRefundTransaction(transactionRequest, pan, expiry, cvv, new ForwardingCallback());
            }
        });
    }

    /**
     * Same routing as the other secure card entry methods, for sales, with an unvalidated request
     * and card fields.
     */
    public void processSecureCardEntryCreditSale(final SCECreditSaleTransactionRequest transactionRequest, final String pan, final String expiry, final String cvv) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processSecureCardEntryCreditSaleTransaction(transactionRequest, pan, expiry, cvv, new ForwardingCallback());
            }
        });
    }

    /**
     * Uses the common pattern with a TokenAuthTransactionRequest.
     */
    public void processTokenAuthTransaction(final TokenAuthTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processTokenAuthTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Card-reader token enrollment. It takes a different request type from the two keyed
     * enrollment methods.
     */
    public void processTokenEnrollmentWithCardReader(final TokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Uses the common pattern with a TokenSaleTransactionRequest.
     */
    public void processTokenSaleTransaction(final TokenSaleTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processTokenSaleTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Takes no request object. Only the callback is validated and passed on.
     */
    public void processVasOnlyTransactionWithCardReader(final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVasOnlyTransactionWithCardReader(callback);
            }
        });
    }

    /**
     * Uses the common pattern with a VoidTransactionRequest. The partial void above has its own
     * request type and NativeHelper entry point.
     */
    public void processVoidTransaction(final VoidTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVoidTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * maxAttempts is not range-checked. Zero or a negative value reaches NativeHelper unchanged,
     * and only the callback is checked for null.
     */
    public void reverseAllPendingTransactions(final int maxAttempts, final ReversePendingTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.reverseAllPendingTransactions(maxAttempts, callback);
            }
        });
    }

    public void reverseAllPendingTransactions(final ReversePendingTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        // Default of 10 attempts. The null check above means a null callback fails in this
        // overload before delegating, and the same check then repeats in the delegate.
        reverseAllPendingTransactions(10, callback);
    }

    /**
     * Has no effect beyond the null check. A null id still throws, and a non-null id is otherwise
     * ignored.
     */
    @Deprecated
    public void signatureCapturedElseWhere(String transactionID) {
        InputParameterValidation.requiresNonNull(transactionID, "transactionID cannot be null");
    }

    /**
     * Returns a constant and does not consult NativeHelper or any reader state.
     */
    @Deprecated
    public boolean supportsDebitTransactionWithEMV() {
        // we always support EMV debit
        return true;
    }
}
