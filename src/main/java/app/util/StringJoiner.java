package app.util;

import android.text.TextUtils;

/**
 * Small string helpers.
 */
public class StringJoiner {
    /** The parts with sep between them, e.g. {a,b} and "," give "a,b". */
    public static String join(String[] parts, String sep) {
        return TextUtils.join(sep, parts);
    }

    /** s repeated count times; a count below 1 gives "". */
    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(s);
        return sb.toString();
    }
}
