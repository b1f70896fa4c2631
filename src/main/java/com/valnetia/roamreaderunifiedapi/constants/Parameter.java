package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the response maps handed to DeviceResponseHandler. Keys that are reader data carry
 * their TLV tag, the allowed value length in bytes and the value format; the rest (Command,
 * ResponseCode, parsed objects, counters) are plain keys with no tag.
 * A proprietary or variable-length binary parameter is read with a two-byte length prefix, any
 * other tagged parameter as exactly getMaxLength() bytes.
 */
public enum Parameter {
    // plain keys
    Command,
    ResponseCode,
    ErrorCode,
    ResponseType,
    CardType,
    P2Field,
    RawResponse,
    EMVTLVData,
    ListOfApplicationIdentifiers,
    ReaderVersion,
    ReaderVersionInfo,
    CertificateFilesVersionInfo,
    KeyMappingInfo,
    FirmwareVersion,
    CaptureKeyPress,
    FormatID,
    RedactedCardNumber,
    First6PANDigits,
    Last4PANDigits,
    Track1Status,
    Track2Status,
    Track3Data,
    VirtualTrackData,
    VirtualTrack5Data,
    VirtualTrack6Data,
    SwipedDataWKPAN,
    APDUAnswer,
    EncryptedIsoPinBlock,
    MACData,
    VasData,
    VasResponseCodeInfo,
    VasTransactionResult,
    SystemCountPowerON,
    SystemCountKeyHit,
    SystemCountTotalSwipes,
    SystemCountAudioJackInsertions,
    SystemCountUSBEvent,
    SystemCountBadSwipes,
    SystemCountFallbackSwipes,
    SystemCountChipInsertions,
    SystemCountPowerOnFailForChipCards,
    SystemCountAPDUFailForChipCards,
    SystemCountRFWupa,
    SystemCountClessActivateFail,
    SystemCountClessAPDUFail,
    SystemCountCharges,
    SystemCountBluetoothConnectionsLost,
    SystemCountOutOfBattery,
    SystemCountCompleteCharge,
    SystemCountCommands,
    BatteryLevel,
    BatteryChargingStatus,
    DeviceLog,
    DeviceLogRemaining,
    LedSequence,

    // EMV data objects
    ApplicationIdentifier("4F", 5, 16, ValueFormat.BINARY, false, true),
    PAN("5A", 1, 10, ValueFormat.BINARY, false, true),
    Track1Data("56", 1, 76, ValueFormat.BINARY, false, true),
    Track2EquivalentData("57", 1, 19, ValueFormat.BINARY, false, true),
    Track2Data("9F6B", 1, 19, ValueFormat.BINARY, false, true),
    CardHolderName("5F20", 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false, true),
    CardExpDate("5F24", 3, 3, ValueFormat.BINARY, false, false),
    ServiceCode("5F30", 2, 2, ValueFormat.BINARY, false, false),
    PANSequenceNumber("5F34", 1, 1, ValueFormat.BINARY, false, false),
    AuthorizationCode("89", 6, 6, ValueFormat.ALPHANUMERIC, false, false),
    AuthorizationResponseCode("8A", 2, 2, ValueFormat.ALPHANUMERIC, false, false),
    InterfaceDeviceSerialNumber("9F1E", 8, 8, ValueFormat.ALPHANUMERIC, false, false),
    TerminalCapabilities("9F33", 3, 3, ValueFormat.BINARY, false, false),

    // reader-specific data objects
    ResultofOnlineProcess("DFAE01", 1, 1, ValueFormat.BINARY, true, false),
    KSN("DFAE03", 10, 41, ValueFormat.ALPHANUMERIC, true, true),
    EncryptedTrack("DFAE22", 1, 512, ValueFormat.BINARY, true, true),
    RoamEncryptedEMVdata("DFAE57", 1, 512, ValueFormat.BINARY, true, true),
    ManuallyEnteredPAN("DFAE5A", 12, 19, ValueFormat.ALPHANUMERIC, true, true),
    ManuallyEnteredExpiryDate("DFAE24", 4, 4, ValueFormat.ALPHANUMERIC, true, false);

    private final String tag;
    private final int minLength;
    private final int maxLength;
    private final ValueFormat valueFormat;
    private final boolean proprietary;
    private final boolean variableLength;

    Parameter() {
        this(null, 0, 0, ValueFormat.BINARY, true, true);
    }

    Parameter(String tag, int minLength, int maxLength, ValueFormat valueFormat, boolean proprietary, boolean variableLength) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.valueFormat = valueFormat;
        this.proprietary = proprietary;
        this.variableLength = variableLength;
    }

    /**
     * The tag as a number, e.g. 0x5F24; 0 for a plain key.
     */
    public int getTag() {
        return tag == null ? 0 : Integer.parseInt(tag, 16);
    }

    /**
     * The tag as uppercase hex, e.g. "5F24"; "" for a plain key.
     */
    public String getTagString() {
        return tag == null ? "" : tag;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public ValueFormat getTagValueFormat() {
        return valueFormat;
    }

    public boolean isProprietary() {
        return proprietary;
    }

    public boolean isVariableLength() {
        return variableLength;
    }
}
