package com.taldelor.live.chat.util;

public class StringUtil {
    /**
     * True for null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        // trim removes every char up to U+0020, so strings made only of control characters also
        // count as blank.
        return s == null || s.trim().isEmpty();
    }
}
