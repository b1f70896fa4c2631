// Stand-in for the reader comm library's utilities.
package com.landicorp.util;

/**
 * Stand-in for the reader comm library's utilities.
 */
public class Util {

    /**
     * "Class.method(line): " of the caller, as a log prefix.
     */
    public static String getMethodLine() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length < 3) {
            return "";
        }
        StackTraceElement caller = trace[2];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "(" + caller.getLineNumber() + "): ";
    }
}
