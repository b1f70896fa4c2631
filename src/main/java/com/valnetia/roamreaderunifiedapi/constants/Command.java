package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Commands a device manager sends to a reader; each response map carries the command under
 * Parameter.Command.
 */
public enum Command {
    ReadVersion,
    ReadCapabilities,
    GetFirmwareVersion,
    RetrieveKSN,
    WaitForMagneticCardSwipe,
    StopWaitingForMagneticCardSwipe,
    EMVStartTransaction,
    EMVTransactionData,
    EMVCompleteTransaction,
    EMVFinalApplicationSelection,
    EMVResumeTransaction,
    ConfigureAmountDOLData,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    ConfigureContactlessResponseDOLData,
    ConfigureContactlessOnlineDOLData,
    SubmitContactlessAIDsList,
    SubmitAIDsWithTLVDataList,
    SetApplicationSelectionFlag,
    DisplayControl,
    DisplayText,
    CustomMenuSelection,
    KeyPadControl,
    CaptureKeyPress,
    CollectKeyedCardData,
    CollectTipAmount,
    CollectZipCode,
    TriggerRki,
    UpdateFirmware,
    EnableFirmwareUpdateMode,
    InternalUseOnly_StartLedSequence,
    InternalUseOnly_RestartLedSequence,
    InternalUseOnly_CancelLedSequence,
    InternalUseOnly_ConfirmLedSequence
}
