package util;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Checks of dates, periods and opening hours against the current time.
 */
public final class TimeUtil {

    // tried in order; seconds after the minutes are ignored
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};
    private static final String[] DAY_NAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private TimeUtil() {
    }

    /** True when the date (with or without a time) is today or later. */
    public static boolean isValidDate(Context context, String date) {
        Date day = parse(date);
        if (day == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return !day.before(today.getTime());
    }

    /** True when now lies between start and end, both included. */
    public static boolean isInPeriod(Context context, String start, String end) {
        Date from = parse(start);
        Date to = parse(end);
        Date now = new Date();
        return from != null && to != null && !now.before(from) && !now.after(to);
    }

    /** True when the date and time ("yyyy/MM/dd HH:mm:ss") is already past. */
    public static boolean isPast(String dateTime) {
        Date date = parse(dateTime);
        return date != null && date.before(new Date());
    }

    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * True when the current time is within the "HH:mm" opening hours. A close time before the open
     * time runs past midnight; equal times mean open all day.
     */
    public static boolean isOpenNow(Context context, String open, String close) {
        int from = minutes(open);
        int to = minutes(close);
        if (from < 0 || to < 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (from == to) {
            return true;
        }
        if (from < to) {
            return current >= from && current < to;
        }
        return current >= from || current < to;
    }

    /** dayOfWeek is 1 (Monday) to 7 (Sunday, also 0) or an English day name. */
    public static boolean isToday(String dayOfWeek) {
        return calendarDay(dayOfWeek) == Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** The day's name in the device language, or the text itself when it is not a day. */
    public static String getDayOfWeekLabel(String dayOfWeek) {
        int day = calendarDay(dayOfWeek);
        return day < 0 ? dayOfWeek : new DateFormatSymbols(Locale.getDefault()).getWeekdays()[day];
    }

    private static int calendarDay(String text) {
        if (text == null) {
            return -1;
        }
        String value = text.trim();
        try {
            int number = Integer.parseInt(value);
            return number >= 0 && number <= 7 ? number % 7 + 1 : -1;
        } catch (NumberFormatException e) {
            for (int i = 0; i < DAY_NAMES.length; i++) {
                if (value.regionMatches(true, 0, DAY_NAMES[i], 0, 3)) {
                    return Calendar.SUNDAY + i;
                }
            }
            return -1;
        }
    }

    private static int minutes(String time) {
        try {
            String[] parts = time.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        Logger.warn("TimeUtil", "cannot parse [" + text + "]");
        return null;
    }
}
