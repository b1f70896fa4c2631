/*
 * Enumerates request kinds covering login and sessions, card and cash sales and refunds, receipts,
 * uploads, offline transactions and account updates, plus None. ordinal() follows declaration
 * order, so inserting a constant shifts those after it.
 */
package app.txn.type;

public enum RequestType {
    FirstLoginSetup,
    CreditSale,
    CreditVoid,
    CreditRefund,
    InitiateSession,
    CreditRefundAgainstTransaction,
    CashSale,
    CashRefund,
    CashRefundAgainstTransaction,
    GetTransactionDetails,
    GetTransactions,
    EmailReceipt,
    EmailHistory,
    UploadSignatureImage,
    UploadProductInfo,
    UploadAuxSignatureImage,
    GetCardInfo,
    GetOfflineTransactionDetails,
    GetOfflineTransactions,
    CancelOfflineTransaction,
    UploadOfflineTransaction,
    ChangePassword,
    ForgotPassword,
    UpdateTransaction,
    UpdateMerchantInfo,
    GetMerchantInfo,
    GetSecurityQuestions,
    SystemInfo,
    None,
    RecordTransaction
}
