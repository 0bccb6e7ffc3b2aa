/*
 * Tells whether the current time lies between two times, treating a start that is after the end as
 * a window that crosses midnight. It moves one argument back by a minute, which changes the
 * caller's Calendar.
 */
package com.sylazo;

import java.util.Calendar;

public class TimeRange {

    public static boolean isNowInRange(Calendar startTime, Calendar endTime) {
        Calendar currTime = Calendar.getInstance();
        boolean result = false;

        if (currTime.equals(startTime) && startTime.equals(endTime)) {
            result = true;
        } else if (startTime.after(endTime)) {
            // For a window of 22:00 to 6:00, 23:00 and 3:00 count as inside and 12:00 as outside.
            if (endTime.before(currTime)) {
                endTime.add(Calendar.MINUTE, -1);
                result = !(currTime.after(endTime) && currTime.before(startTime));
            } else if (currTime.before(endTime) && currTime.before(startTime)) {
                result = true;
            }
        } else {
            startTime.add(Calendar.MINUTE, -1);

            //condition below handles the 24h case
            if (currTime.equals(startTime) && startTime.equals(endTime)) {
                result = false;
            } else if (currTime.after(startTime) && currTime.before(endTime)) {
                result = true;
            }
        }
        return result;
    }
}
