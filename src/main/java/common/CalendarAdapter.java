/*
 * Adapts a month to 42 day cells. Each position maps to a date by its offset from the first day of
 * the shown month, so the leading and trailing cells fall in the neighbouring months. The shown
 * year and month are state that moveToPreviousMonth, moveToNextMonth and setSelectedDate change.
 * The booked days are kept as normalized keys. The selected date lives in a static field of
 * MyAppointmentRecordFragment that both sides share, and getView writes the selected cell's
 * position back into it. Each state change calls notifyDataSetChanged so the grid redraws.
 */
package common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.account.MyAppointmentRecordFragment;
import config.AppConfig;

/**
 * Month grid of 6 weeks x 7 days, Sunday first. The shown month is 1-based. The selected day is
 * MyAppointmentRecordFragment.selectedDate ("yyyy-MM-dd"); booked days get a dot.
 */
public class CalendarAdapter extends BaseAdapter {

    /**
     * Six weeks always fit a month. At most 6 cells lead in from the previous month, and 6 plus 31
     * days is 37, which is at most 42.
     */
    private static final int CELL_COUNT = 42;
    /** The caller tests position + 7 >= first and position <= last - 7, so both bounds carry one week. */
    private static final int WEEK = 7;

    private final Context context;
    private final Resources resources;
    /**
     * Fixed at construction and not moved by month changes, so the today color stays on the same
     * day.
     */
    private final String today;
    private int year;
    /**
     * The shown month, 1-based: 1 is January.
     */
    private int month;
    /**
     * Keys in the same "yyyy-MM-dd" form that key produces, so getView can test cells by plain
     * string lookup.
     */
    private final Set<String> bookings = new HashSet<>();

    /**
     * The day argument only sets today, and the selected date is not touched here.
     */
    public CalendarAdapter(Context context, Resources resources, int year, int month, int day) {
        this.context = context;
        this.resources = resources;
        this.year = year;
        this.month = month;
        this.today = key(year, month, day);
    }

    public String getYear() {
        return String.valueOf(year);
    }

    public String getMonth() {
        return String.valueOf(month);
    }

    /**
     * Year rollover is handled by Calendar in shiftMonth, so January steps back to December of the
     * year before.
     */
    public void moveToPreviousMonth() {
        shiftMonth(-1);
    }

    public void moveToNextMonth() {
        shiftMonth(1);
    }

    /**
     * Moves the shown month to the selected date's month as well, so the selection is always in
     * view.
     */
    public void setSelectedDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        MyAppointmentRecordFragment.selectedDate = key(year, month, day);
        notifyDataSetChanged();
    }

    /** Dates as "yyyy-MM-dd" (or "yyyy/MM/dd", optionally followed by a time). */
    public void setBookings(List<String> bookingDates) {
        // Cleared first so dots from an earlier month or load disappear. A null list leaves no
        // dots at all.
        bookings.clear();
        if (bookingDates != null) {
            for (String date : bookingDates) {
                // Strings shorter than ten characters are skipped. "2024/03/05 10:00" becomes
                // "2024-03-05".
                if (date != null && date.length() >= 10) {
                    bookings.add(date.substring(0, 10).replace('/', '-'));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * For March 2024, which starts on a Friday, the first day index is 5, so this returns 12. The
     * caller's check position + 7 >= 12 then accepts positions from 5 upward.
     */
    public int getFirstValidIndex() {
        return firstDayIndex() + WEEK;
    }

    public int getLastValidIndex() {
        // For March 2024 this is 5 + 31 - 1 + 7 = 42. The caller's check position <= 35 then
        // matches March 31 at position 35.
        return firstDayIndex() + firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH) - 1 + WEEK;
    }

    /** "d.M.yyyy" of the cell, e.g. "5.3.2024"; the part before the first dot is the day. */
    public String getDayLabel(int position) {
        Calendar date = dateAt(position);
        // Calendar.MONTH is 0-based, so 1 is added for display.
        return date.get(Calendar.DAY_OF_MONTH) + "." + (date.get(Calendar.MONTH) + 1) + "."
                + date.get(Calendar.YEAR);
    }

    @Override
    public int getCount() {
        return CELL_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return getDayLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when one is given, and only inflates a new one otherwise.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_calendar_day, parent, false);
        View bookingMark = cell.findViewById(R.id.calendar_booking_mark);
        View selectedMark = cell.findViewById(R.id.calendar_selected);
        TextView dayText = cell.findViewById(R.id.calendar_day);

        Calendar date = dateAt(position);
        int cellYear = date.get(Calendar.YEAR);
        int cellMonth = date.get(Calendar.MONTH) + 1;
        String cellKey = key(cellYear, cellMonth, date.get(Calendar.DAY_OF_MONTH));
        // Cells from the neighbouring months never get a booking dot or the selection mark.
        boolean inMonth = cellYear == year && cellMonth == month;
        // AppConfig.themeColor must be a string that Color.parseColor accepts, or this throws
        // IllegalArgumentException.
        int themeColor = Color.parseColor(AppConfig.themeColor);

        dayText.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
        bookingMark.setBackground(oval(themeColor));
        bookingMark.setVisibility(inMonth && bookings.contains(cellKey) ? View.VISIBLE : View.INVISIBLE);
        selectedMark.setBackground(oval(themeColor));

        // The selection is matched by date key, so it survives month changes and shows again only
        // when its month is on screen.
        if (inMonth && cellKey.equals(MyAppointmentRecordFragment.selectedDate)) {
            selectedMark.setVisibility(View.VISIBLE);
            dayText.setTextColor(resources.getColor(R.color.color_calendar_day_select));
            // This is written only while the selected cell is being bound, so it is current only
            // after that cell has been drawn.
            MyAppointmentRecordFragment.selectedPosition = position;
        } else {
            selectedMark.setVisibility(View.GONE);
            // Because the grid starts on Sunday, column 0 is Sunday and column 6 is Saturday.
            int column = position % WEEK;
            // The checks run in order: out of month, then weekend, then today. A today that falls
            // on a weekend therefore gets the holiday color.
            if (!inMonth) {
                dayText.setTextColor(resources.getColor(R.color.color_textView_disable));
            } else if (column == 0 || column == 6) {
                dayText.setTextColor(resources.getColor(R.color.color_calendar_day_holiday));
            } else if (cellKey.equals(today)) {
                dayText.setTextColor(themeColor);
            } else {
                dayText.setTextColor(resources.getColor(R.color.color_calendar_day_content));
            }
        }
        return cell;
    }

    /**
     * Calendar.add carries the year, so December 2024 plus one becomes January 2025.
     */
    private void shiftMonth(int delta) {
        Calendar first = firstOfMonth();
        first.add(Calendar.MONTH, delta);
        year = first.get(Calendar.YEAR);
        month = first.get(Calendar.MONTH) + 1;
        notifyDataSetChanged();
    }

    /**
     * clear() resets the time fields, so later date arithmetic starts from midnight of day 1.
     * month - 1 converts to Calendar's 0-based month.
     */
    private Calendar firstOfMonth() {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        return first;
    }

    /**
     * Gives 0 for Sunday through 6 for Saturday, which is the number of leading cells taken from
     * the previous month.
     */
    private int firstDayIndex() {
        return firstOfMonth().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * Adds the offset from day 1. For March 2024, position 0 is 0 - 5 = -5 days, which is February
     * 25.
     */
    private Calendar dateAt(int position) {
        Calendar date = firstOfMonth();
        date.add(Calendar.DAY_OF_MONTH, position - firstDayIndex());
        return date;
    }

    /**
     * Zero-padded and formatted with Locale.US for ASCII digits, so the keys equal the booking
     * keys and selectedDate.
     */
    private static String key(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * A new filled oval in the given color, created for each bind.
     */
    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
