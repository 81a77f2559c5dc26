package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the product's shared date utilities: days are compared at 00:00 local time.
 */
public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    public static Date getTodayDateWithoutTime() {
        return getDateWithoutTime(new Date());
    }

    public static Date getDateWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whether the day of a is later than the day of b. */
    public static boolean dayAfter(Date a, Date b) {
        return getDateWithoutTime(a).after(getDateWithoutTime(b));
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
