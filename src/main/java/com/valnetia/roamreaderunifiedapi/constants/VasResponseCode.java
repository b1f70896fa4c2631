package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Result byte of a VAS (loyalty pass) exchange.
 */
public enum VasResponseCode {
    Success((byte) 0x00),
    Unknown((byte) 0xFF);

    private final byte code;

    VasResponseCode(byte code) {
        this.code = code;
    }

    /**
     * A byte that names no constant gives Unknown.
     */
    public static VasResponseCode getEnum(byte code) {
        for (VasResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Unknown;
    }
}
