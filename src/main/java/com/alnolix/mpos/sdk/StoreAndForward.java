/*
 * Exposes the SDK's store-and-forward operations through one entry point: offline login, card,
 * cash, keyed and token-enrollment transactions, voids, and listing, reading, updating, uploading,
 * deleting and receipting stored transactions. Every public method follows the same two steps: it
 * checks its required arguments with InputParameterValidation on the caller's thread, then wraps
 * one matching NativeHelper call in a Runnable and hands it to the shared Runner instance. The
 * class keeps no state of its own. Results come back only through the supplied callback; isEnabled
 * is the one method that returns a value directly.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

public class StoreAndForward {

    /**
     * Reads the flag from NativeHelper on every call with nothing cached, so it always reflects
     * the current native answer. Unlike every other method here it does not go through Runner.
     */
    public boolean isEnabled() {
        return NativeHelper.isStoreAndForwardEnabled();
    }

    /**
     * Username, password and callback must all be non-null. The checks run before the Runnable is
     * built, so invalid input is caught on the caller's side before any work is queued.
     */
    public void loginOffline(final String username, final String password, final LoginOfflineCallback callback) {
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        // The parameters are final so the anonymous Runnable can capture them. The native login
        // runs whenever Runner executes the task, which need not be before loginOffline returns,
        // so the caller must wait for the callback rather than rely on the return.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginOffline(username, password, callback);
            }
        });
    }

    /**
     * Only the request object and callback are null-checked here; any fields inside the request
     * reach the native layer without further validation in this class.
     */
    public void processStoreAndForwardCashTransaction(final StoreAndForwardCashSaleTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCashTransaction(request, callback);
            }
        });

    }

    /**
     * Takes the same request type as the EMV variant below. The two differ only in which
     * NativeHelper routine the queued task calls, so the choice of method, not the request
     * contents, selects the native path.
     */
    public void processStoreAndForwardCreditSaleTransactionWithCardReader(final StoreAndForwardCreditSaleTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditSaleTransactionWithCardReader(request, callback);
            }
        });
    }

    /**
     * Same validation and queuing as the non-EMV credit sale above; only the NativeHelper entry
     * point differs.
     */
    public void processEmvStoreAndForwardCreditSaleTransactionWithCardReader(final StoreAndForwardCreditSaleTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardCreditSaleTransactionWithCardReader(request, callback);
            }
        });
    }

    /**
     * Authorisation counterpart of the credit sale pair. It shares
     * StoreAndForwardCreditAuthTransactionRequest with the EMV variant below, and the method
     * chosen picks the native routine.
     */
    public void processStoreAndForwardCreditAuthTransactionWithCardReader(final StoreAndForwardCreditAuthTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditAuthTransactionWithCardReader(request, callback);
            }
        });
    }

    /**
     * Mirrors the non-EMV auth method exactly except for the NativeHelper routine it queues.
     */
    public void processEmvStoreAndForwardCreditAuthTransactionWithCardReader(final StoreAndForwardCreditAuthTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardCreditAuthTransactionWithCardReader(request, callback);
            }
        });
    }

    /**
     * Takes its own keyed-card request type, unlike the credit sale methods, but otherwise uses
     * the same validate-then-queue pattern.
     */
    public void processKeyedStoreAndForwardTransactionWithCardReader(final StoreAndForwardKeyedCardSaleTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processKeyedStoreAndForwardTransactionWithCardReader(request, callback);
            }
        });
    }

    /**
     * The plain and EMV enrollment methods take the same request type and differ only in the
     * native call; the keyed variant below takes a separate keyed request type.
     */
    public void processStoreAndForwardTokenEnrollmentWithCardReader(final StoreAndForwardTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Identical to the plain enrollment method apart from the NativeHelper routine inside the
     * Runnable.
     */
    public void processEmvStoreAndForwardTokenEnrollmentWithCardReader(final StoreAndForwardTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processEmvStoreAndForwardTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Keyed enrollment: same checks and queuing as the other enrollment methods, with its own
     * request type.
     */
    public void processStoreAndForwardKeyedTokenEnrollmentWithCardReader(final StoreAndForwardKeyedTokenEnrollmentTransactionRequest transactionRequest, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionRequest, "transactionRequest cannot be null");
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardKeyedTokenEnrollmentWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * request is not declared final but is never reassigned, so the anonymous Runnable can still
     * capture it as effectively final. Assigning to it anywhere in this method would stop the code
     * from compiling.
     */
    public void processVoidStoredTransaction(StoreAndForwardVoidTransactionRequest request, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(request, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVoidStoredTransaction(request, callback);
            }
        });
    }

    /**
     * Convenience overload that always passes forceSync as false. For example,
     * getStoredTransactions(true, cb) queues the same native call as getStoredTransactions(true,
     * false, cb).
     */
    public void getStoredTransactions(final boolean ascending, final GetStoredTransactionsCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactions(ascending, false, callback);
            }
        });
    }

    /**
     * ascending and forceSync are primitives and cannot be null, so only the callback is checked;
     * both flags reach NativeHelper unchanged.
     */
    public void getStoredTransactions(final boolean ascending, final boolean forceSync, final GetStoredTransactionsCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactions(ascending, forceSync, callback);
            }
        });
    }

    /**
     * Only null is rejected. An empty or unknown ID passes these checks, and how it is handled is
     * left to the native lookup, reported through the callback.
     */
    public void getStoredTransactionWithClientTransactionID(final String storedClientTransactionId, final GetStoredTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(storedClientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactionWithClientTransactionID(storedClientTransactionId, callback);
            }
        });
    }

    /**
     * Only the ID and callback are required. cardholderInfo, notes and receiptEmailAddress may be
     * null and are forwarded exactly as given, together with both boolean flags, in the same order
     * to NativeHelper.
     */
    public void updateStoredTransaction(final String storedClientTransactionId, final CardholderInfo cardholderInfo,
                                           final String notes,
                                           final boolean taxExempt,
                                           final boolean emailReceipt, final String receiptEmailAddress,
                                           final UpdateTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(storedClientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.updateStoredTransaction(storedClientTransactionId, cardholderInfo, notes, taxExempt, emailReceipt, receiptEmailAddress, callback);
            }
        });
    }

    /**
     * Requires a non-null stored ID and callback. The upload outcome arrives through a
     * TransactionCallback, the same callback type the process methods use.
     */
    public void uploadStoredTransaction(final String storedClientTransactionId, final TransactionCallback callback) {
        InputParameterValidation.requiresNonNull(storedClientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.uploadStoredTransaction(storedClientTransactionId, callback);
            }
        });
    }

    /**
     * Same ID and callback checks as the other per-transaction methods before the native delete is
     * queued.
     */
    public void deleteStoredTransactionWithClientTransactionID(final String storedClientTransactionId, final DeleteStoredTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(storedClientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.deleteStoredTransactionWithClientTransactionID(storedClientTransactionId, callback);
            }
        });
    }

    /**
     * Unlike updateStoredTransaction, the email address is mandatory here and is null-checked
     * along with the ID and callback.
     */
    public void storeReceiptForStoredTransaction(final String storedClientTransactionId, final String receiptEmailAddress, final StoreReceiptForStoredTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(storedClientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(receiptEmailAddress, "email address cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.storeReceiptForStoredTransaction(storedClientTransactionId, receiptEmailAddress, callback);
            }
        });
    }
}
