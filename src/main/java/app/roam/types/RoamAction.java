/*
 * Actions the SDK can be asked to carry out, with a name lookup that falls back to Unknown instead
 * of throwing.
 */
package app.roam.types;

import app.money.imaging.Logger;

public enum RoamAction {
    Sale,
    Void,
    Refund,
    RefundAgainstTransaction,
    OneTimeTokenSale,
    GetTransactionsSummary,
    GetTransactionDetails,
    GetTransactions,
    GetStoredTransactions,
    GetStoredTransactionDetails,
    UploadStoredTransaction,
    DeleteStoredTransaction,
    DeletePostAuthTransaction,
    EmailReceipt,
    EmailHistory,
    UploadSignatureImage,
    UploadProductInfo,
    GetCardInfo,
    ChangePassword,
    UpdateTransaction,
    UpdateMerchantInfo,
    GetSecurityQuestions,
    SetSecurityQuestionAnswers,
    GetMerchantInfo,
    GetTerminalInformation,
    FirstLoginSetup,
    ForgotPassword,
    SystemInfo,
    RecordTransaction,
    InitiateSession,
    Logout,
    SettleTransactions,
    GetLastTransaction,
    AbortTransaction,
    AcceptTermsAndConditions,
    StorePostAuthSaleData,
    StorePostAuthInfo,
    StorePostAuthRefund,
    UpdateFirmware,
    PrintReceipt,
    Unknown;

    public static RoamAction fromString(String actionName) {
        try {
            // The match is case-sensitive, so "sale" fails while "Sale" succeeds.
            return RoamAction.valueOf(actionName);
        }
        catch (Exception ex) {
            // Null and unmatched names are both logged as exceptions before the fallback, unlike
            // the quiet lookups in ReaderModel and PrinterManufacturer.
            Logger.logException("RoamAction", ex);
        }
        return Unknown;
    }
}
