/*
 * Plain constants with no fields or methods. valueOf and ordinal follow declaration order, so
 * inserting a constant mid-list shifts the ordinal of every later one.
 */
package app.roam.types;

public enum DisplayMessage
{
    PleaseWait,
    PleaseInsertCard,
    PleaseSwipeCard,
    PleaseUseCard,
    PleaseRemoveCard,
    PleaseEnter,
    PleaseEnterPin,
    PleaseEnterCVV,
    PleaseEnterAVS,
    PleaseEnterCardNumber,
    PleaseSelectApplication,
    PleaseSign,
    PleaseReinsertCard,
    PleaseReswipeCard,
    PleaseChooseLanguage,
    EMVFallbackToMag,
    EMVApplicationSelected,
    CardInserted,
    CardRemoved,
    CardReadError,
    ChipCardSwipeFailed,
    ProcessingVoidTransaction,
    ProcessingRefundTransaction,
    ProcessingSaleTransaction,
    GettingLastTransactionInfo,
    RecordingTransactionInfo,
    ProcessingCloseBatch,
    SwipeDetected,
    TransactionDeclined,
    TransactionApproved,
    ReaderUpdating,
    TapDetected,
    TransactionCancelled,
    DownloadingReaderFirmware,
    InstallingReaderFirmware,
    PINEntryInProgress,
    CardHolderPressedCancelKey,
    UpdatingTransaction,
    GettingOnlineAuthorization,
    GettingCardVerification,
    SendingReversal,
    Error,
    Warning,
    Information,
    Action,
    Confirmation,

    UseOriginalMessage,

    /**
     * No fromString fallback exists here, so valueOf on an unmatched name throws
     * IllegalArgumentException instead of giving Unknown.
     */
    Unknown;

}
