package app.tools.text.build;

/** String building helpers: messages and builders used in logs and error texts. */
public final class StringUtils {
    public static String concat(String text, Object value) {
        return text + value;
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
