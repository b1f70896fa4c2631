/*
 * Exposes the online user's account and transaction operations: login and logoff, password and
 * session handling, terms acceptance, transaction and invoice queries, transaction updates,
 * signatures, receipts, security questions, email settings and processor info. Every method checks
 * its required arguments with InputParameterValidation, then delegates to exactly one NativeHelper
 * call and passes the callback through for the result. Only login wraps its native call in a
 * Runnable for the shared Runner. Every other method calls NativeHelper directly on the caller's
 * thread, so how soon each one returns depends on the native implementation. The class holds no
 * fields.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

import java.util.List;

public class User {

    /**
     * Unlike the rest of this class, the native login is queued through Runner rather than called
     * inline. All three arguments are validated first on the caller's thread.
     */
    public void login(final String username, final String password, final LoginCallback callback) {
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginWithUserCredentials(username, password, callback);
            }
        });
    }

    /**
     * Called inline with no Runner, so the native logoff begins on the caller's thread before
     * logOff returns.
     */
    public void logOff(final LogoffCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.logOff(callback);
    }

    /**
     * Direct native call after null checks on the username and callback.
     */
    public void forgotPassword(final String username, final ForgotPasswordCallback callback) {
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.forgotPassword(username, callback);
    }

    /**
     * The parameters need not be final because no inner class captures them; the call goes
     * straight to NativeHelper.
     */
    public void changePassword(String currentPassword, String newPassword, ChangePasswordCallback callback) {
        InputParameterValidation.requiresNonNull(currentPassword, "current password cannot be null");
        InputParameterValidation.requiresNonNull(newPassword, "new password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.changePassword(currentPassword, newPassword, callback);
    }

    /**
     * Needs only a non-null callback; the refresh itself is performed inline by NativeHelper.
     */
    public void refreshUserSession(RefreshUserSessionCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.refreshUserSession(callback);
    }

    public void acceptTermsAndConditions(AcceptTermsAndConditionsCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.acceptTermsAndConditions(callback);
    }

    /**
     * Forwards to NativeHelper.getTransactions. The query must be non-null, but its contents are
     * not inspected here.
     */
    public void getTransactionHistory(TransactionQuery query, GetTransactionHistoryCallback callback) {
        InputParameterValidation.requiresNonNull(query, "query cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.getTransactions(query, callback);
    }

    /**
     * The ID is only null-checked; an empty string is passed through to the native lookup.
     */
    public void getTransactionDetails(String transactionId, GetTransactionDetailsCallback callback) {
        InputParameterValidation.requiresNonNull(transactionId, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.getTransactionDetails(transactionId, callback);
    }

    /**
     * Inline counterpart of StoreAndForward.updateStoredTransaction, but it has no receipt address
     * parameter. Only the reference and callback are required, and cardholderInfo and notes may be
     * null.
     */
    public void updateTransaction(final String transactionReference, final CardholderInfo cardholderInfo,
                                  final String notes,
                                  final boolean taxExempt,
                                  final boolean emailReceipt,
                                  final UpdateTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.updateTransaction(transactionReference, cardholderInfo, notes, taxExempt, emailReceipt, callback);
    }

    /**
     * The dates are plain strings checked only for null; their format and order are not validated
     * here, so any parsing happens in the native layer.
     */
    public void getTransactionsSummary(String startDate, String endDate, GetTransactionsSummaryCallback getTransactionsSummaryCallback) {
        InputParameterValidation.requiresNonNull(startDate, "startDate cannot be null");
        InputParameterValidation.requiresNonNull(endDate, "endDate cannot be null");
        InputParameterValidation.requiresNonNull(getTransactionsSummaryCallback, "GetTransactionsSummaryCallback cannot be null");

        NativeHelper.getTransactionsSummary(startDate, endDate, getTransactionsSummaryCallback);
    }

    /**
     * signatureFilePath is only null-checked; whether the file exists or is readable is not
     * checked before the native upload.
     */
    public void uploadSignature(String transactionReference, String signatureFilePath, UploadSignatureCallback callback) {
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(signatureFilePath, "signature image cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.uploadSignature(transactionReference, signatureFilePath, callback);
    }

    /**
     * emailAddress is not null-checked, so a null address reaches NativeHelper unchanged; only the
     * reference and callback are required.
     */
    public void sendEmailReceipt(String emailAddress, String transactionReference, EmailReceiptCallback callback) {
        InputParameterValidation.requiresNonNull(transactionReference, "transaction reference cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.sendEmailReceipt(emailAddress, transactionReference, callback);
    }

    /**
     * Takes the same TransactionQuery type as getTransactionHistory but routes to the native
     * invoice query.
     */
    public void getInvoiceHistory(TransactionQuery query, GetInvoiceHistoryCallback callback) {
        InputParameterValidation.requiresNonNull(query, "query cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.getInvoiceHistory(query, callback);
    }

    public void getSecurityQuestions(GetSecurityQuestionsCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.getSecurityQuestions(callback);
    }

    /**
     * The list itself must be non-null, but its elements are not checked, and an empty list passes
     * validation.
     */
    public void setSecurityQuestions(List<SecurityQuestion> securityQuestions, SetSecurityQuestionsCallback callback) {
        InputParameterValidation.requiresNonNull(securityQuestions, "security questions list cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.setSecurityQuestions(securityQuestions, callback);
    }

    public void getEmailReceiptInfo(GetEmailReceiptInfoCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.getEmailReceiptInfo(callback);
    }

    /**
     * Requires a non-null EmailReceiptInfo and callback, then calls the native setter inline.
     */
    public void setEmailReceiptInfo(EmailReceiptInfo emailReceiptInfo, SetEmailReceiptInfoCallback callback) {
        InputParameterValidation.requiresNonNull(emailReceiptInfo, "receipt info cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.setEmailReceiptInfo(emailReceiptInfo, callback);
    }

    /**
     * Only null is rejected; the address format is not validated before the native call.
     */
    public void setUserEmail(String emailAddress, SetUserEmailCallback callback) {
        InputParameterValidation.requiresNonNull(emailAddress, "email address cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.setUserEmail(emailAddress, callback);
    }

    /**
     * Callback-only check; the processor details arrive through GetProcessorInfoCallback.
     */
    public void getProcessorInfo(GetProcessorInfoCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "GetProcessorInfoCallback cannot be null");

        NativeHelper.getProcessorInfo(callback);
    }
}
