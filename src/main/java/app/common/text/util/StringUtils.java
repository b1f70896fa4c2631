package app.common.text.util;

/** String building helpers: messages and builders used in logs and error texts. */
public final class StringUtils {
    /** Appends the object, the text and the type's name, e.g. "Host@1a2b must implement a.b.Listener". */
    public static String buildMessage(Object object, StringBuilder builder, String text, Class<?> type) {
        return builder.append(object).append(text).append(type.getName()).toString();
    }
}
