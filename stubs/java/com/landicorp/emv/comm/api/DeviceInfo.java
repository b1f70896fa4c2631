// Stand-in for the reader comm library's description of a paired Bluetooth reader.
package com.landicorp.emv.comm.api;

/**
 * Stand-in for the reader comm library's description of a paired Bluetooth reader.
 */
public class DeviceInfo {

    public final String name;
    public final String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }
}
