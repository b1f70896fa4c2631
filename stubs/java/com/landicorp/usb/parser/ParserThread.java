// Stand-in for the reader comm library's USB frame parser; only its mode names are used.
package com.landicorp.usb.parser;

/**
 * Stand-in for the reader comm library's USB frame parser; only its mode names are used.
 */
public class ParserThread {

    public enum UsbMode {
        MODE_HID,
        MODE_TLV
    }
}
