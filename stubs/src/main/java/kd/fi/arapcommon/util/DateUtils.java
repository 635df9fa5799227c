// Replacement for the shared AR/AP library's DateUtils.
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The day of the date: its start (00:00:00) when asked for, else its end (23:59:59). */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        calendar.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        calendar.set(Calendar.SECOND, startOfDay ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date moved by a number of days (negative goes back). */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
