/*
 * Robolectric tests of the About tab. Each test signs in and opens the tab through open, then
 * compares what the grids show with the JSON the server returns for the same query, fetched again
 * with Ui.get. Helpers pick a teacher filter through the child dialog, scroll a grid to its end so
 * the next page is asked for, and read rows and texts. Tests that change AppConfig.brandId restore
 * it in a finally block.
 */
package app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.Pull;

import com.bookfastpos.actionfitness.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.course.CourseListFragment;
import app.teacher.TeacherInfoFragment;
import config.AppConfig;
import support.AppTestBase;
import support.Ui;

/** About: the teacher grid, the course grid, the settings icon and the tabs' analytics. */
public class AboutTest extends AppTestBase {

    /**
     * Set by open and used by the helpers, so each test must call open, directly or through
     * teachers, before anything else.
     */
    private MainActivity activity;

    @Test
    public void teacherGridShowsCountFiltersByTypeAndOpensACard() throws Exception {
        View page = teachers().requireView();
        // The grid starts on type=2, and the counter shows that query's total count.
        assertEquals("Teachers: " + teacherPage("type=2").get("count").getAsInt(), text(page, R.id.txt_counter));
        assertEquals(names(teacherPage("type=2")), grid(page));

        // Position 1 in the filter list is private sessions, which the server serves as type=1.
        pickFilter(1);
        assertEquals("Private sessions", text(page, R.id.txt_filter));
        assertEquals("Teachers: " + teacherPage("type=1").get("count").getAsInt(), text(page, R.id.txt_counter));
        assertEquals(names(teacherPage("type=1")), grid(page));

        RecyclerView list = page.findViewById(R.id.about_teacher_list);
        // Clicks the second card; its detail must show the name and description at index 1 of the
        // type=1 page.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(page);
        JsonObject teacher = teacherPage("type=1").getAsJsonArray("teachers").get(1).getAsJsonObject();
        assertEquals(List.of(teacher.get("name").getAsString(), teacher.get("description").getAsString()),
                Ui.detail(activity, "Teacher"));
    }

    @Test
    public void theLastRowPagesOnAfterTheLastTeacherUntilNoneAreLeft() throws Exception {
        View page = teachers().requireView();
        RecyclerView list = page.findViewById(R.id.about_teacher_list);
        JsonArray first = teacherPage("type=2").getAsJsonArray("teachers");
        String last = first.get(first.size() - 1).getAsJsonObject().get("teacherId").getAsString();
        // Reaching the last row loads the next page, asked for with after= set to the first page's
        // last teacherId, and appends it to the grid.
        scrollToEnd(list);
        List<String> grown = names(teacherPage("type=2"));
        grown.addAll(names(teacherPage("type=2&after=" + last)));
        assertEquals(grown, grid(page));

        list.scrollToPosition(0); // a pull refreshes from the top
        settle(list);
        // A pull refresh puts the grid back to the first page only.
        Pull.refresh(page.findViewById(R.id.layout_refresh));
        settle(page);
        assertEquals(names(teacherPage("type=2")), grid(page));

        pickFilter(1);
        JsonArray privates = teacherPage("type=1").getAsJsonArray("teachers");
        String lastPrivate = privates.get(privates.size() - 1).getAsJsonObject().get("teacherId").getAsString();
        // First confirms the server has nothing after the last private teacher, so scrolling to
        // the end must give the toast and leave the grid unchanged.
        assertEquals(0, teacherPage("type=1&after=" + lastPrivate).getAsJsonArray("teachers").size());
        scrollToEnd(list);
        assertEquals("No more teachers.", ShadowToast.getTextOfLatestToast());
        assertEquals(names(teacherPage("type=1")), grid(page));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp-xhdpi") // pages of 4 that don't fit, so the grid pages twice
    public void aTeacherOfAnEarlierPageOpensAfterLaterPagesHaveLoaded() throws Exception {
        View page = teachers().requireView();
        // Cuts every /teachers answer down to four teachers, so each page holds four and further
        // pages are needed.
        Ui.rewrite("/teachers", json -> {
            JsonArray teachers = json.getAsJsonObject().getAsJsonArray("teachers");
            while (teachers.size() > 4) {
                teachers.remove(4);
            }
        });
        // The pull reloads the first page through the rewritten answers.
        Pull.refresh(page.findViewById(R.id.layout_refresh));
        settle(page);
        RecyclerView list = page.findViewById(R.id.about_teacher_list);
        scrollToEnd(list);
        scrollToEnd(list);
        // Two scrolls to the end add two more pages of four to the first: 3 × 4 = 12 rows.
        assertEquals(12, grid(page).size());
        // Position 4 is the first row of the second page; scrolling there first makes its view
        // holder exist.
        list.scrollToPosition(4);
        settle(list);
        list.findViewHolderForAdapterPosition(4).itemView.performClick(); // the second page's first
        settle(page);
        // The detail's first line, the name, must match row 4, not a teacher from the page loaded
        // last.
        assertEquals(grid(page).get(4), Ui.detail(activity, "Teacher").get(0));
    }

    @Test
    public void aFailedLoadShowsTheCachedFirstPage() throws Exception {
        View page = teachers().requireView();
        String brand = AppConfig.brandId;
        // An unknown brand makes the type=1 request fail; the finally block restores the brand
        // even if the pick throws.
        AppConfig.brandId = "no-such-brand";
        try {
            pickFilter(1);
        } finally {
            AppConfig.brandId = brand;
        }
        // After the failed load, the filter label still changes, but the counter and the grid keep
        // the cached type=2 first page.
        assertEquals("Private sessions", text(page, R.id.txt_filter));
        assertEquals("Teachers: " + teacherPage("type=2").get("count").getAsInt(), text(page, R.id.txt_counter));
        assertEquals(names(teacherPage("type=2")), grid(page));
    }

    @Test
    public void courseGridListsTheBrandsCourses() throws Exception {
        open(1);
        Set<String> courses = new LinkedHashSet<>();
        // Gathers course names from every course group; the LinkedHashSet keeps first-seen order
        // and drops a course that appears in two groups.
        for (JsonElement group : Ui.get(stub.port(), "brands/actionfitness/search-filter").getAsJsonObject().getAsJsonArray("courseGroups")) {
            for (JsonElement course : group.getAsJsonObject().getAsJsonArray("courses")) {
                courses.add(course.getAsJsonObject().get("name").getAsString());
            }
        }
        View page = Ui.find(activity.getSupportFragmentManager(), CourseListFragment.class).requireView();
        RecyclerView list = page.findViewById(R.id.about_course_list);
        assertEquals(new ArrayList<>(courses), Ui.rows(list));

        // a course shows its classes in the remembered store, through the course search
        AppConfig.chooseStoreId = "s02";
        // Every result row must end with this store name.
        AppConfig.chooseStoreName = "Daan Studio";
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(page);
        List<String> classes = Ui.detail(activity, "Search results");
        assertTrue(classes.toString(), classes.size() > 1);
        String course = new ArrayList<>(courses).get(0);
        for (String row : classes) { // date headers, then "HH:mm - HH:mm: course · teacher · store"
            // Rows without ": " are date headers and pass; every other row must name the first
            // course and end with the chosen store.
            assertTrue(row, !row.contains(": ") || row.contains(": " + course + " · ") && row.endsWith(" · Daan Studio"));
        }
    }

    @Test
    public void settingsIconOpensThePrivacyPolicyAndCloses() throws Exception {
        open(0);
        // The About fragment is found by its tag, "ABOUT".
        activity.getSupportFragmentManager().findFragmentByTag("ABOUT").requireView().findViewById(R.id.img_setting).performClick();
        settle(activity.getWindow().getDecorView());
        Fragment policy = activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment");
        assertEquals("Privacy policy", text(policy.requireView(), R.id.privacy_title));
        // The policy URL is built on the test server's port and read back from the WebView's
        // shadow.
        assertEquals("http://127.0.0.1:" + stub.port() + "/privacy",
                shadowOf((WebView) policy.requireView().findViewById(R.id.privacy_web)).getLastLoadedUrl());
        // img_cancel closes the policy page, after which its fragment must be gone from the
        // manager.
        policy.requireView().findViewById(R.id.img_cancel).performClick();
        settle(activity.getWindow().getDecorView());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment"));
    }

    @Test
    public void tabsTrackTheirEventAndTheNoChangeEventWhenTappedAgain() throws Exception {
        open(0);
        TabLayout tabs = ((AboutFragment) activity.getSupportFragmentManager().findFragmentByTag("ABOUT")).getTabLayout();
        // Events from before the taps are cut off with subList, so only the events from these five
        // taps are compared.
        List<AnalyticsEvent> before = Analytics.getInstance().getTracker().getEvents();
        // Tab 0 is already selected, so 1, 1, 2, 0, 0 gives: new class, same class, new store, new
        // teacher, same teacher.
        for (int i : new int[]{1, 1, 2, 0, 0}) {
            tabs.getTabAt(i).select();
        }
        List<AnalyticsEvent> events = Analytics.getInstance().getTracker().getEvents();
        assertEquals(List.of(AnalyticsEvent.About_Tab_Class, AnalyticsEvent.About_Tab_Class_NoChange, AnalyticsEvent.About_Tab_Store,
                AnalyticsEvent.About_Tab_Teacher, AnalyticsEvent.About_Tab_Teacher_NoChange), events.subList(before.size(), events.size()));
    }

    private void open(int aboutTab) throws Exception {
        signIn();
        activity = launch();
        activity.switchTab(MainActivity.Tab.ABOUT, aboutTab);
        settle(activity.getWindow().getDecorView());
    }

    private TeacherInfoFragment teachers() throws Exception {
        open(0);
        return Ui.find(activity.getSupportFragmentManager(), TeacherInfoFragment.class);
    }

    private void pickFilter(int position) {
        TeacherInfoFragment teachers = Ui.find(activity.getSupportFragmentManager(), TeacherInfoFragment.class);
        teachers.requireView().findViewById(R.id.txt_filter).performClick();
        settle(teachers.requireView());
        Ui.pick(teachers.getChildFragmentManager(), position);
        settle(teachers.requireView());
    }

    private static void scrollToEnd(RecyclerView list) {
        // Going back to position 0 first makes each call scroll the whole list from the top down
        // to its last row.
        list.scrollToPosition(0);
        settle(list);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(list);
    }

    private JsonObject teacherPage(String query) throws Exception {
        // The expected values come straight from the server, so the tests follow whatever data it
        // serves.
        return Ui.get(stub.port(), "brands/actionfitness/teachers?" + query).getAsJsonObject();
    }

    private static List<String> names(JsonObject page) {
        List<String> names = new ArrayList<>();
        page.getAsJsonArray("teachers").forEach(t -> names.add(t.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private static List<String> grid(View page) {
        return Ui.rows(page.findViewById(R.id.about_teacher_list));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
