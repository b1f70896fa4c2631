/*
 * Adds read-only queries to PaymentInputModel about a transaction's card type, flags, identifiers,
 * tender type and merchant.
 */
package app.payment.tender;

public interface TransactionInfo extends PaymentInputModel {
    String getCardType();

    boolean isPartialAuth();

    boolean isSignatureRequired();

    String getTransactionId();

    boolean isRefundAllowed();

    boolean isOffline();

    int getTenderType();

    String getReceiptNumber();

    String getMerchantName();
}
