package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader models. The app switches on the ordinals (PosMapper, IngenicoReaderAdapter), so the
 * declaration order must stay as it is. getEnum reads back the toString() form.
 */
public enum DeviceType {
    G4x,
    RP350x,
    RP750x,
    UNKNOWN,
    RP450c,
    MOBY3000,
    RP45BT,
    MOBY8500,
    RP45USB,
    MOBY5500;

    /**
     * Unknown or null text gives UNKNOWN.
     */
    public static DeviceType getEnum(String name) {
        for (DeviceType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
