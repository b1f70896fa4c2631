package common.text;

/** String building helpers: messages and builders used in logs and error texts. */
public final class StringUtils {
    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static void appendAll(StringBuilder builder, String prefix, char c, String suffix) {
        builder.append(prefix).append(c).append(suffix);
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
