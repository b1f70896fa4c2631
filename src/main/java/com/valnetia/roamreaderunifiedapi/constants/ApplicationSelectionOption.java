/*
 * Options for application selection: External or PinPad.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ApplicationSelectionOption {
    External,
    PinPad
}
