// Replacement for the shared AR/AP library's DateUtils.
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The date moved by a number of days (negative goes back). */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
