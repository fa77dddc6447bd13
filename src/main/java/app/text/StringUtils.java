package app.text;

public final class StringUtils {
    private StringUtils() {
    }

    /** The parts with the separator between them. */
    public static String join(String[] parts, String separator) {
        // An empty array gives an empty string, and a null element joins as "null".
        return String.join(separator, parts);
    }
}
