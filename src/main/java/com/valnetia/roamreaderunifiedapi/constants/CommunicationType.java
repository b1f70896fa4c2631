package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The link a reader is reached over. IngenicoReaderAdapter maps it by ordinal: 0 Bluetooth,
 * 1 AudioJack, 2 Usb.
 */
public enum CommunicationType {
    Bluetooth,
    AudioJack,
    Usb,
    UNKNOWN
}
