package com.alnolix.mpos.sdk.constants;

/**
 * Why a pending transaction needs to be reversed.
 */
public enum ReversalReason {
    Unknown,
    Timeout,
    CardRemoved
}
