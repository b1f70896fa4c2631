package com.alnolix.mpos.sdk.constants;

/**
 * Tender types a merchant account accepts.
 */
public enum TenderType {
    Cash,
    Credit
}
