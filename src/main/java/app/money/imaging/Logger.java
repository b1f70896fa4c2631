/*
 * Writes leveled messages to Android's Log, filtering by one global minimum level and splitting
 * long text into 4000-character pieces. log and logMap check isEnabled first and then route
 * through writeLog. logException and logStackTrace skip that check and always write. traceBuilder
 * is shared static state, which is why logStackTrace is synchronized.
 */
package app.money.imaging;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public final class Logger
{
    /**
     * Declaration order is the severity order used by isEnabled, from ERROR at ordinal 0 to
     * VERBOSE at 4.
     */
    public enum LogLevel
    {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE
    }

    // Shared buffer for building stack trace output
    public static final StringBuilder traceBuilder = new StringBuilder();

    /**
     * This field is public and mutable. With INFO, messages at ERROR, WARN and INFO pass, while
     * DEBUG and VERBOSE are dropped.
     */
    public static LogLevel minLevel = LogLevel.INFO;

    public static boolean isEnabled(LogLevel level)
    {
        // A level passes when its ordinal is at or below minLevel's, so DEBUG (3) passes only when
        // minLevel is DEBUG or VERBOSE.
        return (level.ordinal() <= Logger.minLevel.ordinal());
    }

    public static void writeLog(LogLevel logLevel, String tag, String message)
    {
        // Does no level check itself, so callers that skip isEnabled always write.
        switch (logLevel)
        {
            case VERBOSE:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }
    }

    public static synchronized void logStackTrace(String tag, LogLevel level)
    {
        // Cleared first because the builder is reused across calls; synchronization keeps two
        // threads from mixing their traces in it.
        Logger.traceBuilder.setLength(0);

        try
        {
            // The first element is logStackTrace itself, followed by its callers, one class.method
            // per line.
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            if (null != stackTraceElements)
            {
                for (StackTraceElement element : stackTraceElements)
                {
                    Logger.traceBuilder.append(element.getClassName()).append(".").append(element.getMethodName()).append("\n");
                }
            }

            Logger.writeLog(level, tag, Logger.traceBuilder.toString());
        }
        catch (final Exception e)
        {
            // ignored
        }
    }

    public static void log(String tag, CharSequence message, LogLevel logLevel)
    {
        if(!Logger.isEnabled(logLevel))
        {
            return;
        }

        String msg;
        int chunkSize;
        String chunk;

        // Long messages are written in chunks of at most 4000 characters
        if(message != null)
        {
            chunkSize = 4000;
            int length = message.length();
            msg = message.toString();
            if(length > chunkSize)
            {
                int i;
                // Writes whole 4000-character pieces first, then the rest, so 9000 characters go
                // out as 4000, 4000 and 1000.
                for(i = 0; i + chunkSize <= msg.length(); i += chunkSize)
                {
                    chunk = msg.substring(i, i + chunkSize);
                    Logger.writeLog(logLevel, tag, chunk);
                }
                msg = msg.substring(i);
            }

            Logger.writeLog(logLevel, tag, msg);
        }
    }

    public static void logException(String tag, Exception exception)
    {
        StringWriter stacktrace = new StringWriter();
        PrintWriter pw = new PrintWriter(stacktrace);
        // Always logged at ERROR with the full stack trace, whatever minLevel is.
        exception.printStackTrace(pw);
        String exceptionMessage = stacktrace.toString();
        Logger.writeLog(LogLevel.ERROR, tag, exceptionMessage);
    }

    public static void logMap(String tag, String label, Map<String,String> map, LogLevel logLevel)
    {
        if(!Logger.isEnabled(logLevel))
        {
            return;
        }

        if(map != null)
        {
            StringBuilder builder = new StringBuilder();
            if(!TextUtils.isEmpty(label))
            {
                builder.append(label).append('\n');
            }
            builder.append("{").append('\n');
            for(Map.Entry<String, String> entry : map.entrySet())
            {
                // Each entry is written as key:value with a trailing comma, one per line, between
                // braces.
                builder.append(entry.getKey()).append(":").append(entry.getValue()).append(",").append('\n');
            }
            builder.append("}");
            log(tag, builder.toString(), logLevel);
        }
    }

    public static void debugWithTag(String className, CharSequence msg)
    {
        Logger.log(className, msg, LogLevel.DEBUG);
    }

    public static void debugWithTag(String className, CharSequence msg, LogLevel level)
    {
        Logger.log(className, msg, level);
    }

    public static void debugMap(String tag, Map<String,String> map)
    {
        Logger.logMap(tag, null, map, LogLevel.DEBUG);
    }

    public static void debug(CharSequence msg)
    {
        Logger.log("Checkout", msg, LogLevel.DEBUG);
    }
}
