/*
 * Two log channels sharing one tag, one at Log.WARN and one at Log.ERROR; each writes through
 * Log.println at its fixed priority.
 */
package app.measurement.service;

import android.util.Log;

/** Log channels for local database upkeep, one per severity. */
public final class DatabaseMonitor {

    public final Channel warning;
    public final Channel error;

    public DatabaseMonitor(String tag) {
        warning = new Channel(tag, Log.WARN);
        error = new Channel(tag, Log.ERROR);
    }

    public static final class Channel {
        public final String tag;
        public final int priority;

        public Channel(String tag, int priority) {
            this.tag = tag;
            this.priority = priority;
        }

        public void log(String message) {
            Log.println(priority, tag, message);
        }

        public void logWithArg(String message, Object arg) {
            // Appends the argument after a colon: "Failed" and 5 give "Failed: 5".
            Log.println(priority, tag, message + ": " + arg);
        }

        public void logWithArgs(String message, Object arg1, Object arg2) {
            // Two arguments are joined with a comma: "x: a, b".
            Log.println(priority, tag, message + ": " + arg1 + ", " + arg2);
        }
    }
}
