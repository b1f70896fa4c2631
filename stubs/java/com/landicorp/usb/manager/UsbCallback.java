// Stand-in for the reader comm library's USB event callback.
package com.landicorp.usb.manager;

/**
 * Stand-in for the reader comm library's USB event callback.
 */
public interface UsbCallback {

    void onReceive(byte type, int length, byte[] data);

    void onError(int code);
}
