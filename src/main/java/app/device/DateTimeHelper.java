package app.device;

import android.text.TextUtils;

import app.money.imaging.DateFormats;
import app.money.imaging.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Utilities for time values. */
public final class DateTimeHelper {

    /**
     * Reformats a UTC timestamp from {@code inputFormat} to {@code outputFormat} in the given time zone.
     * <p/>
     * Any invalid string parameter will not throw an error, but will remain unchanged in the return result.
     *
     * @param inputTimestamp non-null timestamp in {@code inputFormat}.
     * @return the trimmed, reformatted timestamp
     */
    public static String convertTimestamp(String outputFormat, String inputTimestamp, String inputFormat, String timeZone, Locale locale) {

        // If the pattern is bad or the timestamp does not parse, the input comes back trimmed but
        // unchanged. inputTimestamp must be non-null, since trim runs after the catch.
        try {
            Logger.log("z0", "inputTimestamp:" + inputTimestamp + ", inputFormat: " + inputFormat + ", inputTimeZone: "+timeZone, Logger.LogLevel.DEBUG);
            DateFormat format = new SimpleDateFormat(outputFormat, locale);
            // An empty zone leaves the output in the device's default zone.
            if (!TextUtils.isEmpty(timeZone)) {
                // An unrecognised zone ID falls back to GMT instead of throwing.
                format.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
            SimpleDateFormat jsonSdf = new SimpleDateFormat(inputFormat, locale);
            // The input is always read as UTC, whatever timeZone says.
            jsonSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = jsonSdf.parse(inputTimestamp);
            String dateString = format.format(date);
            if (dateString != null) {
                inputTimestamp = dateString;
            }
        }
        catch (Exception e) {
            Logger.logException("z0", e);
        }
        return inputTimestamp.trim();
    }

        /**
         * Input is parsed with DateFormats.getTimestampParser(). On failure the input is returned
         * untrimmed, unlike convertTimestamp.
         */
        public static String convertTimeZone(String inputTimestamp, String libphoneutilsTimeZoneString, String outputFormat, Locale locale) {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(outputFormat, locale);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone(libphoneutilsTimeZoneString));
            DateFormat defaultSdf = DateFormats.getTimestampParser();
            java.util.Date date = defaultSdf.parse(inputTimestamp);
            return sdf.format(date);
        } catch (Exception ex) {
            Logger.logException("TimeHelper", ex);
        }
        return inputTimestamp;

    }

    /**
     * A non-empty timeZone is set on the caller's outputFormat and stays on it after this call.
     * Input is parsed with the default locale.
     */
    public static String formatWithZone(String timestamp, String inputFormat, DateFormat outputFormat, String timeZone) {
        try {
            SimpleDateFormat jsonSdf = new SimpleDateFormat(inputFormat);
            jsonSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = jsonSdf.parse(timestamp);
            if (!TextUtils.isEmpty(timeZone))
                outputFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
            String result = outputFormat.format(date);
            return (result != null) ? result : timestamp;
        }
        catch (Exception e) {
            Logger.logException("z0", e);
        }
        return timestamp;
    }
}
