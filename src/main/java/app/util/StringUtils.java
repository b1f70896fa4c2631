package app.util;

/** String building helpers: messages and builders used in logs and error texts. */
public final class StringUtils {
    /** Appends the object, the text and the type's name, e.g. "Host@1a2b must implement a.b.Listener". */
    public static String buildMessage(Object object, StringBuilder builder, String text, Class<?> type) {
        return builder.append(object).append(text).append(type.getName()).toString();
    }

    public static String buildErrorMessage(Object object, StringBuilder builder, String text, Class<?> type) {
        return buildMessage(object, builder, text, type);
    }

    public static String concatObjects(Object object, StringBuilder builder, String text, Class<?> type) {
        return buildMessage(object, builder, text, type);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newLogBuilder(String text) {
        return newBuilder(text);
    }

    public static String concat(String text, Object value) {
        return text + value;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }
}
