package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.Logger;

/**
 * Date formats and parse/format helpers. The formats are shared instances, for the main thread.
 */
public final class DateUtils {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MM/dd (EEE)", Locale.getDefault());
    // a card's start date as the server sends it; any time after the date is ignored
    public static final SimpleDateFormat SOURCE_PATTERN = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // a card shows its start date as the year, then "MM.dd" below it
    public static final SimpleDateFormat MAIN_PATTERN = new SimpleDateFormat("yyyy", Locale.US);
    public static final SimpleDateFormat SUB_LEFT_PATTERN = new SimpleDateFormat("MM", Locale.US);
    public static final SimpleDateFormat SUB_RIGHT_PATTERN = new SimpleDateFormat("dd", Locale.US);

    private DateUtils() {
    }

    public static String currentDate(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /** The parsed date, or null when the text does not match the format. */
    public static Date parseDate(String text, SimpleDateFormat format) {
        if (text == null) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            Logger.warn("DateUtils", "cannot parse [" + text + "] as " + format.toPattern());
            return null;
        }
    }

    /** The formatted date, or "" for a null date. */
    public static String formatDate(Date date, SimpleDateFormat format) {
        return date == null ? "" : format.format(date);
    }

    /** True when first is the same moment as or later than second; false if either fails to parse. */
    public static boolean isSameOrAfter(String first, String second, SimpleDateFormat format) {
        Date a = parseDate(first, format);
        Date b = parseDate(second, format);
        return a != null && b != null && !a.before(b);
    }

    /** Every day from start to end, both included, in the given format. */
    public static List<String> refreshRange(String start, String end, SimpleDateFormat format) {
        List<String> days = new ArrayList<>();
        Date from = parseDate(start, format);
        Date to = parseDate(end, format);
        if (from == null || to == null) {
            return days;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        while (!day.getTime().after(to)) {
            days.add(format.format(day.getTime()));
            day.add(Calendar.DATE, 1);
        }
        return days;
    }
}
