/*
 * Firmware components: Overall, StaticSoftware or DynamicConfiguration.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareComponentType {
    Overall,
    StaticSoftware,
    DynamicConfiguration
}
