package com.alnolix.mpos.sdk.callbacks;

/**
 * Lets the app choose between credit and debit when a card supports both.
 */
public interface TransactionTypeSelectionCallback {
}
