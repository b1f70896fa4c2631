/*
 * Produces the current time as a UTC timestamp string.
 */
package com.alnolix.mpos.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps in the gateway's format, yyyyMMddHHmmss.
 */
public final class TimeHelper {
    public static String getUTCTimestamp() {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
