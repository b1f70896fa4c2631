package app.device;

import android.content.Context;

import java.io.File;

/** Removes the log files kept in the app's files directory. */
public final class LogCleaner {

    /**
     * Deletes every file ending in ".log" directly under the files directory. True when all of
     * them were deleted, including when there were none.
     */
    public static boolean deleteLogFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        boolean allDeleted = true;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".log")) {
                    allDeleted &= file.delete();
                }
            }
        }
        return allDeleted;
    }
}
