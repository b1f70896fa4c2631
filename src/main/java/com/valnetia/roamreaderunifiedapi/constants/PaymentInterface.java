/*
 * Payment interfaces: ICC, SAM, RF, ISO forms of ICC and SAM, and MifareRF.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum PaymentInterface {
    ICC,
    SAM,
    RF,
    ICC_ISO,
    SAM_ISO,
    MifareRF
}
