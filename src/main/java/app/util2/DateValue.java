/*
 * Wraps a Calendar to read its date fields, compare its calendar day with a timestamp and format
 * its time of day.
 */
package app.util2;

import java.util.Calendar;
import java.util.Locale;

public class DateValue {
    public Calendar calendar;

    public DateValue(Calendar calendar) {
        this.calendar = calendar;
    }

    public static DateValue now() {
        return new DateValue(Calendar.getInstance());
    }

    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getMonth() {
        // Calendar.MONTH is zero-based, so January returns 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int compareDate(long millis) {
        DateValue other = DateValue.now();
        other.calendar.setTimeInMillis(millis);

        // Packs dates as year*10000 + month*100 + day, so month 3 day 5 (305) sorts after month 2
        // day 28 (228); time of day is ignored.
        int left = getYear() * 10000 + getMonth() * 100 + getDayOfMonth();
        int right = other.getYear() * 10000 + other.getMonth() * 100 + other.getDayOfMonth();
        return left < right ? -1 : left == right ? 0 : 1;
    }

    public String formatTime() {
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d:%3$02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }
}
