package app.common.util;

/** String building helpers: messages and builders used in logs and error texts. */
public final class StringUtils {
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
