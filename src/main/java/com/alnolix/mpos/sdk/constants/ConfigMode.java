package com.alnolix.mpos.sdk.constants;

/**
 * Which configuration the SDK loads into the reader.
 */
public enum ConfigMode {
    Default,
    Custom
}
