package com.alnolix.mpos.sdk.constants;

/**
 * Whether a merchant setting is off, optional or required.
 */
public enum ConfigOptions {
    Off,
    Optional,
    Required
}
