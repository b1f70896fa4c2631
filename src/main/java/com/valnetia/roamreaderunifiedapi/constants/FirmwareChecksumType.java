/*
 * Kinds of firmware checksum; StaticSoftware is the only one.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum FirmwareChecksumType {
    StaticSoftware
}
