/*
 * Robolectric tests of the My tab's appointment record page. open shows the page. Helpers read the
 * month grid's booking dots, tap cells by position, list the chosen day's bookings and pull to
 * refresh. Expected data comes from the server's bookings answer for the same month, grouped by
 * day in a TreeMap. assertMonth checks a month's title, dots and first booked day, and is reused
 * after month steps. Other tests cover cached answers after errors and the signed-out state.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.Pull;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import config.AppConfig;
import support.AppTestBase;
import support.Ui;
import util.PrefsUtil;

/** The My tab's appointment records (issue 7): month calendar, a day's bookings, cache and signed-out state. */
public class AppointmentRecordTest extends AppTestBase {

    /**
     * Worked example: a 31-day month starting on a Saturday ends at cell 6+31-1=36, so cell 41
     * always lies past the month's last day.
     */
    private static final int LAST_CELL = 41; // never in the shown month: 6 weeks hold any month with room to spare

    private MainActivity activity;
    private View page;

    /**
     * open does not sign in; tests call signIn first, except the signed-out test. Inner page 1 of
     * the MY tab is the record page.
     */
    private void open() {
        activity = launch();
        activity.switchTab(MainActivity.Tab.MY, 1);
        settle();
        page = Ui.find(activity.getSupportFragmentManager(), MyAppointmentRecordFragment.class).requireView();
    }

    private void settle() {
        settle(activity.getWindow().getDecorView());
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        settle();
    }

    private GridView grid() {
        return page.findViewById(R.id.appointment_record_calendar_gridview);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The year, a space, the English month name and a trailing tab, matched exactly against the
     * page's title text.
     */
    private static String title(YearMonth month) {
        return month.getYear() + " " + month.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + "\t";
    }

    private static String header(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("MM/dd (EEE)", Locale.getDefault()));
    }

    /** The day numbers of the cells that carry the booking dot. */
    private List<Integer> markedDays() {
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            View cell = grid().getChildAt(i);
            if (cell.findViewById(R.id.calendar_booking_mark).getVisibility() == View.VISIBLE) {
                days.add(Integer.valueOf(((TextView) cell.findViewById(R.id.calendar_day)).getText().toString()));
            }
        }
        return days;
    }

    /** The stand-in's bookings of the month by day. */
    private TreeMap<Integer, JsonArray> booked(YearMonth month) throws Exception {
        // YearMonth.toString gives the yyyy-MM form that the query expects.
        JsonObject answer = Ui.get(stub.port(), "bookings?yearMonth=" + month).getAsJsonObject();
        TreeMap<Integer, JsonArray> days = new TreeMap<>();
        for (JsonElement day : answer.getAsJsonArray("dataByList")) {
            // Keys are days of the month, so the map iterates in ascending order and firstKey is
            // the earliest booked day. assertMonth needs at least one booked day, since firstKey
            // throws on an empty map.
            days.put(LocalDate.parse(day.getAsJsonObject().get("date").getAsString()).getDayOfMonth(),
                    day.getAsJsonObject().getAsJsonArray("bookingList"));
        }
        return days;
    }

    /** The grid position of the date, weeks starting on Sunday. */
    private static int cell(LocalDate date) {
        // DayOfWeek values run from 1 (Monday) to 7 (Sunday), so % 7 makes Sunday 0. For a month
        // whose 1st is a Wednesday (3), day 10 sits at 3+10-1=12.
        return date.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + date.getDayOfMonth() - 1;
    }

    private void tap(int position) {
        // The position is passed as both the item position and its id.
        grid().performItemClick(grid().getChildAt(position), position, position);
        settle();
    }

    private List<String> bookings() {
        return Ui.rows(page.findViewById(R.id.recycler_course_list));
    }

    /** The month's title and dots match the stand-in; tapping its first booked day lists that day's bookings. */
    private LocalDate assertMonth(YearMonth month) throws Exception {
        assertEquals(title(month), text(R.id.title));
        TreeMap<Integer, JsonArray> booked = booked(month);
        // The dots must be exactly the server's booked days, in ascending order.
        assertEquals(new ArrayList<>(booked.keySet()), markedDays());
        LocalDate day = month.atDay(booked.firstKey());
        tap(cell(day));
        assertEquals(header(day), text(R.id.txt_focus_date));
        List<String> rows = bookings();
        JsonArray expected = booked.firstEntry().getValue();
        assertEquals(expected.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JsonObject b = expected.get(i).getAsJsonObject();
            String line = b.getAsJsonArray("newlines").get(0).getAsJsonObject().get("left").getAsString();
            // Each row must start with the start time, tag, title and the first newline's left
            // text, joined by " | ".
            assertTrue(rows.get(i), rows.get(i).startsWith(String.join(" | ", b.get("startTime").getAsString(),
                    b.get("tag").getAsString(), b.get("title").getAsString(), line)));
        }
        return day;
    }

    @Test
    public void eachShownMonthLoadsAndListsItsBookings() throws Exception {
        signIn();
        open();
        YearMonth now = YearMonth.now();
        LocalDate day = assertMonth(now);
        RecyclerView list = page.findViewById(R.id.recycler_course_list);
        // Opens the first booking's detail; its teacher and store come from the booking's second
        // newline entry.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        JsonObject booking = booked(now).firstEntry().getValue().get(0).getAsJsonObject();
        JsonObject line = booking.getAsJsonArray("newlines").get(1).getAsJsonObject();
        assertEquals(List.of("Date: " + header(day), "Time: " + booking.get("startTime").getAsString(),
                "Course: " + booking.get("title").getAsString(), "Teacher: " + line.get("left").getAsString(),
                "Store: " + line.get("right").getAsString(), "Status: " + booking.get("tag").getAsString()), Ui.detail(activity, "Booking"));

        // Clearing the logs makes the check below see only requests made by this month step.
        ShadowLog.clear();
        click(R.id.pre_month);
        assertMonth(now.minusMonths(1));
        assertTrue(logged("Request GetCourseScheduleByDate_userInfo")); // refreshAppointments: the schedule reloads too

        // Two steps forward from last month land on next month.
        click(R.id.next_month);
        click(R.id.next_month);
        assertEquals(title(now.plusMonths(1)), text(R.id.title));
        assertEquals(new ArrayList<>(booked(now.plusMonths(1)).keySet()), markedDays());

        // txt_today returns to this month and selects today, so the list holds today's bookings,
        // or none.
        click(R.id.txt_today);
        assertEquals(title(now), text(R.id.title));
        assertEquals(header(LocalDate.now()), text(R.id.txt_focus_date));
        assertEquals(new ArrayList<>(booked(now).keySet()), markedDays());
        JsonArray today = booked(now).get(LocalDate.now().getDayOfMonth());
        assertEquals(today == null ? 0 : today.size(), bookings().size());
    }

    private static boolean logged(String part) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(part));
    }

    private static String lastMonthAsked() {
        String asked = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // For each BookingOrderListAPI response log, this takes the seven yyyy-MM characters
            // after "yearMonth=", which is 10 characters long. The last match wins.
            int at = log.msg.startsWith("Response BookingOrderListAPI") ? log.msg.indexOf("yearMonth=") : -1;
            asked = at < 0 ? asked : log.msg.substring(at + 10, at + 17);
        }
        return asked;
    }

    @Test
    public void dayTapsAndMonthStepsKeepTheirDates() throws Exception {
        signIn();
        open();
        YearMonth now = YearMonth.now();
        LocalDate first = assertMonth(now);
        List<String> listed = bookings();

        tap(LAST_CELL); // a day of the next month: nothing changes
        assertEquals(header(first), text(R.id.txt_focus_date));
        assertEquals(listed, bookings());

        // Picks another day of the same month: the 2nd when the first booked day is the 1st,
        // otherwise the 1st.
        LocalDate other = first.getDayOfMonth() == 1 ? first.plusDays(1) : now.atDay(1);
        tap(cell(other));
        assertEquals(header(other), text(R.id.txt_focus_date));
        View old = grid().getChildAt(cell(first));
        assertEquals(View.GONE, old.findViewById(R.id.calendar_selected).getVisibility());
        assertEquals(View.VISIBLE, grid().getChildAt(cell(other)).findViewById(R.id.calendar_selected).getVisibility());
        DayOfWeek weekday = first.getDayOfWeek();
        // The deselected day's expected colour: the holiday colour on weekends first, even for
        // today; then the theme colour if it is today; otherwise the normal content colour.
        int colour = weekday == DayOfWeek.SUNDAY || weekday == DayOfWeek.SATURDAY
                ? ContextCompat.getColor(context, R.color.color_calendar_day_holiday)
                : first.equals(LocalDate.now()) ? android.graphics.Color.parseColor(AppConfig.themeColor)
                : ContextCompat.getColor(context, R.color.color_calendar_day_content);
        assertEquals(colour, ((TextView) old.findViewById(R.id.calendar_day)).getCurrentTextColor());

        ShadowLog.clear();
        click(R.id.next_month);
        click(R.id.next_month);
        click(R.id.txt_today); // back to this month, and prev/next count from it again
        // One step back must be counted from this month, not from the month two ahead, and
        // lastMonthAsked confirms the month actually requested.
        click(R.id.pre_month);
        assertEquals(title(now.minusMonths(1)), text(R.id.title));
        assertEquals(now.minusMonths(1).toString(), lastMonthAsked());
        assertEquals(new ArrayList<>(booked(now.minusMonths(1)).keySet()), markedDays());
    }

    @Test
    public void cachedMonthShowsAfterErrorsAndOffline() throws Exception {
        signIn();
        open();
        AppConfig.sessionId = "sess-gone"; // 401 from here on
        // Each round dismisses its dialog and returns it, so the rounds can be compared.
        AlertDialog refused = reloadShowsCache(1, "Kept class");
        // With the server stopped, the next reload fails with a general error.
        stub.stop();
        AlertDialog failed = reloadShowsCache(2, "Kept again");
        Ui.offline(context);
        assertSame(failed, reloadShowsCache(3, "Kept offline")); // no new dialog
        assertEquals(List.of("Your session has expired, please sign in again", "Something went wrong. Please try again later."),
                List.of(shadowOf(refused).getMessage().toString(), shadowOf(failed).getMessage().toString()));
    }

    /** Stores a one-booking month as the last answer, pulls to reload, and finds it shown; returns the last dialog. */
    private AlertDialog reloadShowsCache(int day, String title) throws Exception {
        String date = YearMonth.now().atDay(day).toString();
        // Writes a hand-built answer with one booking on the given day into the "bookingOrderList"
        // preference. Since the reload fails, this cached answer is what the page shows.
        PrefsUtil.putString(context, "bookingOrderList", "{\"bookingDates\":[\"" + date + "\"],\"dataByList\":[{\"date\":\""
                + date + "\",\"bookingList\":[{\"bookingOrderId\":\"bo-x\",\"showTag\":true,\"tag\":\"Kept\",\"tagColor\":"
                + "\"#2196F3\",\"photo\":{},\"startTime\":\"07:00\",\"title\":\"" + title + "\",\"newlines\":[]}]}]}");
        pull();
        assertEquals(List.of(day), markedDays());
        tap(cell(YearMonth.now().atDay(day)));
        // The newlines array is empty, so the row has only the time, tag and title.
        assertEquals(List.of("07:00 | Kept | " + title), bookings());
        // The latest dialog can be one already dismissed; the offline round relies on this to
        // assert that no new dialog appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return dialog;
    }

    private void pull() {
        Pull.refresh(page.findViewById(R.id.refreshLayout));
        settle();
    }

    @Test
    public void nothingLoadsWhileSignedOut() {
        // No signIn here, so the page stays signed out.
        open();
        pull();
        // No BookingOrderListAPI log means no request went out; the page shows no dots and no
        // error dialog.
        assertFalse(logged("BookingOrderListAPI"));
        assertEquals(List.of(), markedDays());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
