package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * The library's log. Debug lines are written only while debugEnabled is set
 * (RoamReaderUnifiedAPI.enableDebugLogging); info and error lines always.
 */
public class LogUtils {

    public static volatile boolean debugEnabled = false;

    public static void write(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void write(String tag, Throwable throwable) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(throwable), throwable);
        }
    }

    public static void writeInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void writeError(String tag, String message) {
        Log.e(tag, message);
    }
}
