package com.valnetia.roamreaderunifiedapi.data;

/**
 * The reader's key-mapping record, as the reader sent it.
 */
public class KeyMappingInfo {

    public final byte[] data;

    public KeyMappingInfo(byte[] data) {
        this.data = data;
    }
}
