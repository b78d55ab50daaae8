package com.solbenix.androidutil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers in the default time zone. Alarm times are epoch milliseconds; the chart x values
 * are epoch seconds.
 */
public class DateUtil {

    /** the next time after now that the clock reads hour:00, in epoch ms */
    public static long nextDailyTime(int hour) {
        long now = System.currentTimeMillis();
        Calendar cal = atHour(now, hour);
        if (cal.getTimeInMillis() <= now)
            cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * The next time after now on the given day of the week (Calendar.SUNDAY .. Calendar.SATURDAY)
     * at hour:00, in epoch ms.
     */
    public static long nextWeeklyTime(int dayOfWeek, int hour) {
        long now = System.currentTimeMillis();
        Calendar cal = atHour(now, hour);
        cal.add(Calendar.DAY_OF_MONTH, (dayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        if (cal.getTimeInMillis() <= now)
            cal.add(Calendar.DAY_OF_MONTH, 7);
        return cal.getTimeInMillis();
    }

    /** the next time after now on the given day of the month at hour:00, in epoch ms */
    public static long nextMonthlyTime(int dayOfMonth, int hour) {
        long now = System.currentTimeMillis();
        Calendar cal = atHour(now, hour);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (cal.getTimeInMillis() <= now)
            cal.add(Calendar.MONTH, 1);
        return cal.getTimeInMillis();
    }

    /** January 1 of year at 00:00, in epoch seconds; the x of a yearly chart point */
    public static long yearToEpochSeconds(int year) {
        return startOfYear(year) / 1000;
    }

    /**
     * The first of month (0-based) of year at 00:00, in epoch seconds; the x of a monthly chart
     * point.
     */
    public static long monthToEpochSeconds(int year, int month) {
        return startOfMonth(year, month) / 1000;
    }

    /**
     * Calls fn with the start of every year from the year of fromSeconds while it is not past
     * toSeconds, in epoch seconds. The values are those of yearToEpochSeconds, so they share the x
     * of the yearly chart points.
     */
    public static void forEachYear(long fromSeconds, long toSeconds, Callback<Long> fn) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromSeconds * 1000);
        int year = cal.get(Calendar.YEAR);
        for (long seconds = yearToEpochSeconds(year); seconds <= toSeconds; seconds = yearToEpochSeconds(++year))
            fn.call(seconds);
    }

    /**
     * Calls fn with the start of every month from the month of fromSeconds while it is not past
     * toSeconds, in epoch seconds. The values are those of monthToEpochSeconds, so they share the
     * x of the monthly chart points.
     */
    public static void forEachMonth(long fromSeconds, long toSeconds, Callback<Long> fn) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromSeconds * 1000);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // startOfMonth rolls a month past 11 over into the next year
        for (long seconds = monthToEpochSeconds(year, month); seconds <= toSeconds; seconds = monthToEpochSeconds(year, ++month))
            fn.call(seconds);
    }

    /** the day of date at 00:00:00.000 */
    public static Date startOfDay(Date date) {
        return atHour(date.getTime(), 0).getTime();
    }

    /** the day of date at 23:59:59.999 */
    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /** January 1 of year at 00:00, in epoch ms */
    public static long startOfYear(int year) {
        return startOfMonth(year, Calendar.JANUARY);
    }

    /**
     * The first of month (0-based) of year at 00:00, in epoch ms. Month 12 gives January of the
     * next year.
     */
    public static long startOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        return cal.getTimeInMillis();
    }

    /** today at hour:00:00.000 */
    private static Calendar atHour(long now, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
