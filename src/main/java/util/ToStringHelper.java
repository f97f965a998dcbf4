package util;

/**
 * Ends a toString: appends the last value and the closing character, then builds the string.
 */
public final class ToStringHelper {

    private ToStringHelper() {
    }

    public static String appendAndBuild(StringBuilder builder, int value, char close) {
        return builder.append(value).append(close).toString();
    }
}
