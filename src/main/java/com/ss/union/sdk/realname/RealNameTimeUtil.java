/*
 * Truncates a millisecond instant to midnight in the fixed GMT+8 zone.
 */
package com.ss.union.sdk.realname;

import java.util.Calendar;
import java.util.TimeZone;

public class RealNameTimeUtil {

    /**
     * The start of the day (Beijing time) of the moment in milliseconds; 0 stays 0, unknown.
     */
    public static long toTimestamp(long millis) {
        if (millis == 0) {
            return 0;
        }
        // 3,600,000 (09:00 in GMT+8) becomes -28,800,000, that day's GMT+8 midnight. 57,600,000,
        // already a GMT+8 midnight, comes back unchanged.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
