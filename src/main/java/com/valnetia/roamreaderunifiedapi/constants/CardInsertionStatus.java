/*
 * Whether a card is fully inserted, fully removed, or not known.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardInsertionStatus {
    Unknown,
    FullyRemoved,
    FullyInserted
}
