/*
 * Computes dates relative to now, shifted by a signed interval of days, weeks or months, and
 * offers shared format patterns for showing them. Each method starts from a fresh calendar at the
 * current instant, so its result keeps the current time of day.
 */
package cn.calnovo.sj.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat sdfDateCn = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
    public static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());

    public static Date getDay(int interval) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, interval);
        return calendar.getTime();
    }

    public static Date getWeekFirstDay(int interval) {
        Calendar calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(new Date());
        // Weeks start on Monday here, so this moves to that week's Monday before shifting by whole
        // weeks; interval -1 gives last week's Monday.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DATE, interval * 7);
        return calendar.getTime();
    }

    public static Date getWeekLastDay(int interval) {
        Calendar calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(new Date());
        // Monday plus six targets the last day of the Monday-based week, and then the same
        // whole-week shift applies.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 6);
        calendar.add(Calendar.DATE, interval * 7);
        return calendar.getTime();
    }

    public static Date getMonthFirstDay(int interval) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, interval);
        // Shifting the month before setting day 1 gives the first day of the target month;
        // interval 0 gives the first day of this month.
        calendar.set(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static Date getMonthLastDay(int interval) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, interval + 1);
        // Day 0 rolls back to the last day of the previous month, so moving interval + 1 months
        // first lands on the end of the target month; interval 0 gives the last day of this month.
        calendar.set(Calendar.DATE, 0);
        return calendar.getTime();
    }

}
