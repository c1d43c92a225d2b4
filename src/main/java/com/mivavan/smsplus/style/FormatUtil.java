/*
 * Turns message timestamps into display text according to how far back they fall from now. rang
 * sorts a millisecond time into a DateRange using the device calendar and weekStart, and each
 * format method then picks a DateUtils format or a localized label for that bucket.
 * formatDateTimeByRange, formatDateByRange and formatShortDate also accept seconds, multiplying
 * values below 9999999999 by 1000; the other methods expect milliseconds. isDiff and isDiffMinute
 * compare two times.
 */
package com.mivavan.smsplus.style;

import android.content.Context;
import android.text.format.DateUtils;

import com.mivavan.smsplus.R;

import java.util.Calendar;

public class FormatUtil {

    public static CharSequence formatDateTimeByRange(Context context, long time) {
        // Smaller values are taken as seconds, so 1700000000 becomes 1700000000000 milliseconds.
        if (time < 9999999999L) {
            time = time * 1000;
        }
        CharSequence text;
        // Today and yesterday show the time only, this week the short weekday plus time, and every
        // other bucket, FUTURE included, the date with the time.
        DateRange dr = rang(time);
        switch (dr) {
            case TODAY:
            case YESTEDAY:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
                break;
            case THIS_WEEK:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
                break;
            default:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return text;

    }

    /**
     * No seconds conversion here, so callers pass milliseconds; only future times get a formatted
     * date, and every other bucket maps to a fixed string resource.
     */
    public static CharSequence formatDayByRange(Context context, long time) {
        DateRange dr = rang(time);
        CharSequence text = null;
        switch (dr) {
            case FUTURE:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                break;
            case TODAY:
                text = context.getString(R.string.time_today);
                break;
            case YESTEDAY:
                text = context.getString(R.string.time_yesterday);
                break;
            case THIS_WEEK:
                text = context.getString(R.string.time_this_week);
                break;
            case LAST_WEEK:
                text = context.getString(R.string.time_last_week);
                break;
            case THIS_MONTH:
                text = context.getString(R.string.time_this_month);
                break;
            case LAST_MONTH:
                text = context.getString(R.string.time_last_month);
                break;
            case OLDER:
                text = context.getString(R.string.time_older);
                break;
            default:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                break;
        }
        return text;
    }

    /**
     * Buckets up to last week get a relative phrase at minute resolution; future and older times
     * fall through to the full date and time.
     */
    public static CharSequence formatDayByRangeWeek(Context context, long time) {
        DateRange dr = rang(time);
        CharSequence text = null;
        switch (dr) {
            case TODAY:
            case YESTEDAY:
            case THIS_WEEK:
            case LAST_WEEK:
                text = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                break;
            default:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                break;
        }
        return text;
    }

    public static boolean isDiff(long t1, long t2) {
        // A t2 of 0 always counts as different; otherwise the result is true only when the two
        // times land in different buckets.
        return t2 == 0 || rang(t1) != rang(t2);
    }

    /**
     * Checks run from future, same day and previous day down to week, month and older, and the
     * first match wins, so a time from yesterday that is also in this week is YESTEDAY.
     */
    private static DateRange rang(long time) {
        long now = System.currentTimeMillis();
        DateRange dr;
        if (time > now) {
            dr = DateRange.FUTURE;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DAY_OF_MONTH);
            cal.setTimeInMillis(now);
            if (y == cal.get(Calendar.YEAR) && m == cal.get(Calendar.MONTH) && d == cal.get(Calendar.DAY_OF_MONTH)) {
                dr = DateRange.TODAY;
            } else {
                // Calendar.add carries across month and year ends, so day one of a month steps
                // back to the last day of the previous month.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                if (y == cal.get(Calendar.YEAR) && m == cal.get(Calendar.MONTH) && d == cal.get(Calendar.DAY_OF_MONTH)) {
                    dr = DateRange.YESTEDAY;
                } else {
                    // Restores the calendar to now so the month comparisons below use the current
                    // month.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    // Weeks start on the locale's first day of week, so the week boundaries shift
                    // with the locale.
                    if (time >= weekStart(now, 0)) {
                        dr = DateRange.THIS_WEEK;
                    } else if (time >= weekStart(now, -7)) {
                        dr = DateRange.LAST_WEEK;
                    } else if (y == cal.get(Calendar.YEAR) && m == cal.get(Calendar.MONTH)) {
                        dr = DateRange.THIS_MONTH;
                    } else if (y * 12 + m + 1 == cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)) {
                        dr = DateRange.LAST_MONTH;
                    } else {
                        dr = DateRange.OLDER;
                    }
                }
            }
        }
        return dr;
    }

    private static long weekStart(long now, int days) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        // Days since the week's first day; with Sunday (1) first and Wednesday (4) today this is
        // (4 − 1 + 7) % 7 = 3, and with Monday (2) first and Sunday (1) today it is (1 − 2 + 7) %
        // 7 = 6, the added 7 keeping the result non-negative.
        int back = (start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7;
        // Steps back to the first day of the week, shifted by days, then the time fields are
        // cleared to local midnight.
        start.add(Calendar.DAY_OF_MONTH, days - back);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }

    public static boolean isDiffMinute(long t1, long t2) {
        long diff = t1 - t2;
        // True only when t1 is later than t2 by less than 120000 milliseconds; equal times or an
        // earlier t1 give false.
        return diff > 0 && diff < 2 * 60 * 1000;
    }

    /**
     * Like formatDateTimeByRange, except that future times get a relative phrase and days before
     * yesterday show the date without the time.
     */
    public static CharSequence formatDateByRange(Context context, long time) {
        if (time < 9999999999L) {
            time = time * 1000;
        }
        CharSequence text;
        DateRange dr = rang(time);
        switch (dr) {
            case TODAY:
            case YESTEDAY:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
                break;
            case FUTURE:
                text = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                break;
            default:
                text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return text;
    }

    /**
     * Uses elapsed duration rather than calendar buckets: future gives a relative phrase, today
     * the time, anything under 7 × 24 hours ago the weekday, and anything older the date.
     */
    public static CharSequence formatShortDate(Context context, long time) {
        if (time < 9999999999L) {
            time = time * 1000;
        }
        long diff = System.currentTimeMillis() - time;
        CharSequence text;
        if (diff < 0) {
            text = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        } else if (DateUtils.isToday(time)) {
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
        } else if (diff < DateUtils.WEEK_IN_MILLIS) {
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else {
            text = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return text;
    }

}
