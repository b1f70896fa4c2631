/*
 * Commands sent to the server layer, with no lookup helper, so valueOf on an unmatched name
 * throws.
 */
package app.roam.types;

/**
 * Server interface commands
 */
public enum ServerRequest
{
    /**
     * Void, Logout and several other names match RoamAction constants but belong to a different
     * type, so converting between them has to go through name().
     */
    CheckFor4xOfflineTransactions,
    BoardNewDemoUser,
    Login,
    Logout,
    ForgotPassword,
    Refund,
    Void,
    Sale,
    GetTransactionsSummary,
    GetTransactions,
    GetTransactionDetails,
    GetStoredTransactions,
    /**
     * Plain and InBackground variants are separate constants, so a switch must handle each one.
     */
    GetStoredTransactionsInBackground,
    GetStoredTransactionDetails,
    UploadStoredTransactionInBackground,
    DeleteStoredTransaction,
    DeleteStoredTransactionInBackground,
    DeletePostAuthTransactionInBackground,
    UpdateMerchantInfo,
    GetMerchantInfo,
    GetMerchantInfoInBackground,
    SetupReader,
    UpdateFirmware,
    GetFirmwareFileVersions,
    GetReaderBatteryLevel,
    RequestAudioJackPairing,
    ConfirmAudioJackPairing,
    RequestLedPairing,
    ConfirmLedPairing,
    SettleTransactions,
    WaitForCardRemoval,
    ChangePassword,
    AcceptTermsAndConditions,
    FirstLoginSetup,
    GetSecurityQuestions,
    SendEmailReceipt,
    SendEmailReceiptInBackground,
    UploadProductInfo,
    UpdateTransaction,
    UpdateTransactionInBackground,
    GetCardInfo,
    UploadSignatureImage,
    UploadSignatureImageInBackground,
    StorePostAuthSaleData,
    StorePostAuthInfo,
    StorePostAuthRefund,
    GetTransactionWithPendingSignature,
    GetPrinterBatteryLevel,
    PrintReceipt,
    PostDataForAppLink
}
