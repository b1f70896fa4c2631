package com.alnolix.mpos.sdk.constants;

/**
 * How the card data was entered. Read by ordinal in PosMapper.entryModeOf and by name from the
 * connector's entry mode text in PosMapper.cardFromMap.
 */
public enum POSEntryMode {
    Unknown,
    Keyed,
    EMVContact,
    EMVContactless,
    MSRContactless,
    Swipe,
    SwipeEMVFail,
    VirtualTerminal
}
