package com.valnetia.roamreaderunifiedapi;

/**
 * Marks a DeviceManager whose reader runs EMV transactions.
 */
public interface TransactionManager {
}
