/*
 * Checks that DateValue.compareDate compares only the calendar day of its calendar with a time in
 * milliseconds, returning 1, 0 or -1.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateValueTest {
    /**
     * month is 1-based here and shifted to Calendar's 0-based month; clear() zeroes minutes'
     * neighbours such as seconds and milliseconds.
     */
    private static long millis(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** The daily rules (run days, daily reset, sign-in) act when today is after the stored day. */
    @Test
    public void compareDateOrdersDaysAndIgnoresTheTime() {
        DateValue today = DateValue.now();
        today.calendar.setTimeInMillis(millis(2024, 3, 1, 0));
        // 29 Feb 23:00 is only an hour before 1 Mar 00:00 but lies on the previous day (2024 is a
        // leap year), so the result is 1.
        assertEquals(1, today.compareDate(millis(2024, 2, 29, 23)));
        assertEquals(0, today.compareDate(millis(2024, 3, 1, 23)));
        assertEquals(-1, today.compareDate(millis(2025, 1, 1, 0)));
        // 0 is the epoch, an earlier day, so it also gives 1.
        assertEquals(1, today.compareDate(0L));
    }
}
