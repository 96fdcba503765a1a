/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.common.utils;

import com.rallavex.starmap.common.exception.StarmapRtException;

public final class AssertUtils {

    private AssertUtils() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new StarmapRtException(400, message);
        }
    }
}
