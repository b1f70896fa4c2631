// Stand-in for the reader comm library's Bluetooth log: writes to the Android log.
package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Stand-in for the reader comm library's Bluetooth log: writes to the Android log.
 */
public class BluetoothLog {

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
