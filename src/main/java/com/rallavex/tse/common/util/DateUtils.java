package com.rallavex.tse.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Subtracts a duration in any TimeUnit, as milliseconds; a negative amount moves forward, and
     * a null date throws.
     */
    public static Date minus(Date date, long amount, TimeUnit unit) {
        return new Date(date.getTime() - unit.toMillis(amount));
    }
}
