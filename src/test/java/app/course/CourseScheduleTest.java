/*
 * Drives the course tab of a launched MainActivity against the stub booking service and checks
 * what it shows against rows rebuilt from that service's own JSON. Each UI test signs in,
 * launches, finds FragmentCourseAll by the COURSE tab tag, then taps tabs, rows or refresh views
 * and calls settle so the main looper runs until the screen's texts stop changing. The expected
 * helper rebuilds a day's rows from the schedules and reservations endpoints, so the checks follow
 * whatever data the stub holds rather than fixed strings, and day(i) gives the dashed ISO dates
 * that both sides key on.
 */
package app.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import picker.FilterPicker;
import support.AppTestBase;
import support.Ui;
import util.PrefsUtil;

/** The course tab: date tabs, each date's courses, booked dates, today, refresh and the store picker. */
public class CourseScheduleTest extends AppTestBase {

    @Test
    public void dateTabsListEachDaysCoursesAndMarkBookedDates() throws Exception {
        signIn();
        // One date tab per day from today, hence the seven tabs checked next and the seven-day
        // reservations range.
        FragmentCourseAll page = page(launch());
        TabHost host = page.requireView().findViewById(android.R.id.tabhost);
        assertEquals(7, host.getTabWidget().getTabCount());
        // The reservations JSON is flattened to one string, so a date counts as booked when it
        // appears quoted anywhere in it.
        String booked = reservations().toString();
        for (int i = 0; i < 7; i++) {
            View mark = tab(page, i).findViewById(R.id.view_tab_reserved);
            // The date is the assertion message, so a failure names the tab; the mark must be
            // visible exactly when that date is booked.
            assertEquals(day(i), booked.contains("\"" + day(i) + "\""), mark.getVisibility() == View.VISIBLE);
        }
        // Today is built with upcomingOnly set, so the expected rows are filtered against
        // LocalTime.now() at the moment of the check.
        assertEquals(expected(day(0), null, true), shown(page, day(0))); // started courses left out

        tab(page, 2).performClick();
        settle(page.requireView());
        // The header shows the chosen date with its dashes turned into slashes.
        assertEquals(day(2).replace('-', '/'), text(page, R.id.txt_book_group_choose_date));
        assertEquals(expected(day(2), null, false), shown(page, day(2)));
        RecyclerView list = list(page, day(2));
        // Tapping row 1 must select it alone: the loop below wants img_selected visible on row 1
        // and hidden on row 0, so day 2 needs at least two courses.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(page.requireView());
        for (int row = 0; row < 2; row++) {
            View selected = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.img_selected);
            assertEquals(row == 1, selected.getVisibility() == View.VISIBLE);
        }

        // The today button must bring the tab host back to tab 0 and the header back to today's
        // date.
        page.requireView().findViewById(R.id.txt_book_group_today).performClick();
        settle(page.requireView());
        assertEquals(0, host.getCurrentTab());
        assertEquals(day(0).replace('-', '/'), text(page, R.id.txt_book_group_choose_date));

        // tomorrow's answer, arriving after today is tapped again, keeps its midnight class
        Ui.rewrite("/schedules", json -> json.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("courses")
                .get(0).getAsJsonObject().addProperty("startTime", "00:00"));
        // Tab 1 and tab 0 are tapped before settling, so tomorrow's request is still answering
        // while today is current. Its rewritten first course starts at 00:00, which today's
        // upcoming filter would drop, so the full count shows the answer was stored under its own
        // date.
        tab(page, 1).performClick();
        tab(page, 0).performClick();
        settle(page.requireView());
        assertEquals(schedule(day(1), null).size(), page.getCoursesForDate(day(1)).size());

        // From here on, the reservations endpoint answers with an empty reservedInfos array, and
        // the pull below fetches it.
        Ui.rewrite("/reservations", json -> json.getAsJsonObject().add("reservedInfos", new JsonArray()));
        Pull.refresh(page.requireView().findViewById(R.id.refreshLayout));
        settle(page.requireView());
        assertTrue(page.getReservedInfos().isEmpty()); // a later answer with no bookings keeps none
    }

    @Test
    public void pullToRefreshLoadsADateMissedOffline() throws Exception {
        signIn();
        FragmentCourseAll page = page(launch());
        // Ui.offline returns the network info that was active, so it can be put back below.
        NetworkInfo online = Ui.offline(context);
        tab(page, 3).performClick();
        settle(page.requireView());
        // expected(null, null, false) is just the empty-list row, because a null date builds no
        // rows.
        assertEquals(expected(null, null, false), shown(page, day(3)));

        // Restoring the saved network info through the ConnectivityManager shadow brings the
        // device back online before the pull.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        Pull.refresh(page.requireView().findViewById(R.id.refreshLayout));
        settle(page.requireView());
        assertEquals(expected(day(3), null, false), shown(page, day(3)));
    }

    @Test
    public void storePickerShowsTheStoresCoursesAndRemembersIt() throws Exception {
        signIn();
        MainActivity activity = launch();
        FragmentCourseAll page = page(activity);
        // Starting from tomorrow, finds the first day whose store-s02 schedule is not just the
        // empty-list row; the loop has no bound, so the stub data must hold such a day.
        int i = 1;
        while (expected(day(i), "s02", false).equals(expected(null, null, false))) {
            i++;
        }
        tab(page, i).performClick();
        settle(page.requireView());
        page.requireView().findViewById(R.id.txt_choose_store).performClick();
        settle(page.requireView());
        // Picks the third entry of the FilterPicker that the store label opens in the page's child
        // fragment manager.
        Ui.pick(page.getChildFragmentManager(), 2);
        settle(page.requireView());
        // The label is the store name through truncate: five characters, here counting the space,
        // then three dots.
        assertEquals("Daan ...", text(page, R.id.txt_choose_store));
        // The choice is saved under these two preference keys, which the next block relies on
        // after the tab switch.
        assertEquals("s02", PrefsUtil.getString(context, "StringRememberStoreId"));
        assertEquals("Daan Studio", PrefsUtil.getString(context, "StringRememberStoreName"));
        assertEquals(expected(day(i), "s02", false), shown(page, day(i)));

        // Leaving for the About tab and coming back must keep both the truncated label and that
        // store's courses.
        activity.switchTab(MainActivity.Tab.ABOUT, 0);
        activity.switchTab(MainActivity.Tab.COURSE, 0);
        settle(page.requireView());
        assertEquals("Daan ...", text(page, R.id.txt_choose_store));
        assertEquals(expected(day(i), "s02", false), shown(page, day(i)));
    }

    @Test
    public void storeButtonDoesNothingWhenTheStoresFailedToLoad() throws Exception {
        signIn();
        // The real brand id is read first so the finally block can put it back.
        String brand = PrefsUtil.getString(context, "brandId");
        // A brand the stub does not know makes the store request fail at launch, which raises the
        // error dialog checked next.
        PrefsUtil.putString(context, "brandId", "no-such-brand");
        try {
            FragmentCourseAll page = page(launch());
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.infra_error_message), shadowOf(error).getMessage().toString());
            error.dismiss();
            // With no stores loaded, tapping the store label must open no FilterPicker.
            page.requireView().findViewById(R.id.txt_choose_store).performClick();
            settle(page.requireView());
            assertNull(Ui.find(page.getChildFragmentManager(), FilterPicker.class));
        } finally {
            AppConfig.brandId = brand;
        }
    }

    @Test
    public void truncateKeepsFiveLettersAndAddsDots() {
        // null stays null, an empty or five-letter name is unchanged, and a longer one is cut to
        // five letters plus three dots: "Xinyi Studio" becomes "Xinyi...".
        assertNull(FragmentCourseAll.truncate(null, 5));
        assertEquals("", FragmentCourseAll.truncate("", 5));
        assertEquals("Store", FragmentCourseAll.truncate("Store", 5));
        assertEquals("Xinyi...", FragmentCourseAll.truncate("Xinyi Studio", 5));
    }

    @Test
    public void aDatesCoursesAreKeptUnderItsDashedDateAndNotFetchedAgain() throws Exception {
        signIn();
        FragmentCourseAll page = page(launch());
        // The log is cleared so that only requests made by the taps below are counted.
        ShadowLog.clear();
        // Day 2 is visited twice; its second visit must come from what the page kept, so only two
        // schedule requests are logged.
        for (int i : new int[]{2, 3, 2}) {
            tab(page, i).performClick();
            settle(page.requireView());
        }
        assertEquals(2, ShadowLog.getLogsForTag("FragmentCourseAll").stream()
                .filter(log -> log.msg.startsWith("Request GetCourseScheduleByDateAPI")).count());
        assertEquals(schedule(day(2), null).size(), page.getCoursesForDate(day(2)).size());
        // The page keys its courses by the dashed date, so the slashed form finds nothing.
        assertTrue(page.getCoursesForDate(day(2).replace('-', '/')).isEmpty());
    }

    private static FragmentCourseAll page(MainActivity activity) {
        return (FragmentCourseAll) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.COURSE.name());
    }

    private static View tab(FragmentCourseAll page, int index) {
        return ((TabHost) page.requireView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
    }

    private static String text(FragmentCourseAll page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    /**
     * ISO yyyy-MM-dd of today plus the offset, the form used both as the page's date key and in
     * the endpoint queries.
     */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /**
     * Finds the CourseDayFragment page holding that date and returns its list; the AssertionError
     * makes a missing page fail the test with the date.
     */
    private static RecyclerView list(FragmentCourseAll page, String date) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof CourseDayFragment && date.equals(((CourseDayFragment) f).getDate())) {
                return f.requireView().findViewById(R.id.course_day_list);
            }
        }
        throw new AssertionError("no page for " + date);
    }

    private static List<String> shown(FragmentCourseAll page, String date) {
        return Ui.rows(list(page, date));
    }

    /**
     * Reservations from day(0) through day(6), the same seven days as the tabs.
     */
    private JsonArray reservations() throws Exception {
        return Ui.get(stub.port(), "brands/actionfitness/reservations?memberId=" + AppConfig.memberId + "&startDate="
                + day(0) + "&endDate=" + day(6)).getAsJsonObject().getAsJsonArray("reservedInfos");
    }

    /**
     * A one-day range, so the answer's first element holds that date's courses, for one store when
     * storeId is given.
     */
    private JsonArray schedule(String date, String storeId) throws Exception {
        return Ui.get(stub.port(), "brands/actionfitness/schedules?startDate=" + date + "&endDate=" + date
                + (storeId == null ? "" : "&storeId=" + storeId)).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("courses");
    }

    /** The stand-in's courses of the date as the page's rows: time | name (booked) | teacher. */
    private List<String> expected(String date, String storeId, boolean upcomingOnly) throws Exception {
        List<String> rows = new ArrayList<>();
        // A null date reads no reservations and iterates an empty array, leaving only the
        // empty-list row.
        String booked = date == null ? "" : reservations().toString();
        for (JsonElement e : date == null ? new JsonArray() : schedule(date, storeId)) {
            JsonObject c = e.getAsJsonObject();
            String start = c.get("startTime").getAsString();
            String name = c.get("name").getAsString();
            if (!upcomingOnly || LocalTime.parse(start).isAfter(LocalTime.now())) {
                // A course is marked booked when its id appears quoted in the reservations JSON;
                // the mark goes through the course_booked_name string.
                rows.add(start + " | " + (booked.contains("\"" + c.get("id").getAsString() + "\"")
                        ? context.getString(R.string.course_booked_name, name) : name) + " | " + c.get("teacherName").getAsString());
            }
        }
        // An empty day gives the single infra_list_empty row, as the page shows for a date without
        // courses.
        return rows.isEmpty() ? List.of(context.getString(R.string.infra_list_empty)) : rows;
    }
}
