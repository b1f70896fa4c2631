package app.money.imaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date patterns shared by history, receipts and reporting. Each call returns a new formatter,
 * since SimpleDateFormat is not safe to share between threads.
 */
public final class DateFormats
{
    /**
     * Server timestamps (DF72, DF73, McmTimestamp, display timestamps) are yyyyMMddHHmmss in UTC.
     */
    public static DateFormat getTimestampParser()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Date and time handed to the SDK for summary ranges, in the device's zone. The date part
     * follows the SDK's history queries (MM/dd/yyyy); the time part tells a day's start from its
     * end.
     */
    public static DateFormat dateFormat()
    {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    }

    /** Sets the time of day to 00:00:00.000. */
    public static void toStartOfDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the time of day to 23:59:59.999. */
    public static void toEndOfDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /** Drops the time of day, so dates compare by day only. */
    public static void normalize(Calendar calendar)
    {
        toStartOfDay(calendar);
    }
}
