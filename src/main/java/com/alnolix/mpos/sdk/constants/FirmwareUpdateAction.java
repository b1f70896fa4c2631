package com.alnolix.mpos.sdk.constants;

/**
 * Whether the reader firmware must, may or need not be updated. Read by ordinal in
 * PosMapper.firmwareActionOf.
 */
public enum FirmwareUpdateAction {
    Unknown,
    Required,
    Optional,
    None
}
