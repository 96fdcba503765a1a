/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean hasLength(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
