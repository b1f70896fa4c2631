package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors reported to callers. Each carries the number it is known by: the comm library's error
 * and download codes (negative, and small positive ones such as 12 for a cancelled exchange), the
 * reader's status word for reader errors, or no number (-1000 and below) for errors raised here.
 */
public enum ErrorCode {
    // comm library download / exchange codes
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-4),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13),
    DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-16),
    CANCEL_EXCHANGE_SUCCESS(12),
    DEVICE_NOT_DETECTED(14),
    AUDIO_STREAM_INTERRUPTED(15),
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED(16),
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION(17),
    BLUETOOTH_CHANNEL_DISCONNECTED(20),

    // reader status words
    InvalidParameters(0x6A80),
    ReaderGeneralError(0x6F00),
    RSAKeyNotFound(0x6A83),
    CardExpired(0x6A84),
    CardNotYetValid(0x6A85),

    // raised by this library
    CardReaderNotConnected(-1001),
    CardReaderBusy(-1002),
    ReaderNotInitialized(-1003),
    ReaderTimeout(-1004),
    ReaderInterrupted(-1005),
    InvalidCommandResponse(-1006),
    TriggerRkiFailed(-1007),
    ERROR_READING_KSN(-1008),
    TRACK_READ_ERROR(-1009),
    CertificateFilesVersionInfoNotAvailable(-1010),
    VasBadValue(-1011),
    VasParameterNotSet(-1012),
    RsaOaepInvalidRequest(-1013),
    RsaOaepParentCertificateNotFound(-1014),
    RsaOaepValidationFailed(-1015),
    RsaOaepPrimaryKeyNotFound(-1016),
    RsaOaepEncyryptionKeyIdNotFound(-1017),
    RsaOaepKeyNotFound(-1018),
    RsaOaepKeyCurrentlyInUse(-1019),
    RsaOaepFileSystemFailure(-1020),
    RsaOaepKeyWithSameNameExists(-1021),
    RsaOaepSignatureCheckFailed(-1022),
    G4X_DECODE_SWIPE_FAIL(-1023),
    G4X_DECODE_TAP_FAIL(-1024),
    G4X_DECODE_CRC_ERROR(-1025),
    G4X_DECODE_COMM_ERROR(-1026),
    G4X_DECODE_CARD_NOT_SUPPORTED(-1027),
    G4x_DECODE_UNKNOWN_ERROR(-1028);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * A number that names no error gives ReaderGeneralError.
     */
    public static ErrorCode getEnum(int code) {
        for (ErrorCode error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return ReaderGeneralError;
    }
}
