package com.alnolix.mpos.sdk.constants;

/**
 * Where a transaction was entered.
 */
public enum POSEntrySource {
    MobileApp
}
