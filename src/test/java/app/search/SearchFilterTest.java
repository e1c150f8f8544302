/*
 * Opens the search dialog from the course tab of a launched MainActivity and drives its store
 * picker, mode radio buttons, item picker and search button. The result detail is checked against
 * rows rebuilt from the stub's search endpoint. The activity and dialog fields are shared by the
 * helpers: open launches only when no test has launched yet, so a test can sign in and bend the
 * client first. Each open refills dialog with the filter fragment's root view, and every click
 * settles the whole window afterwards.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import config.AppConfig;
import okhttp3.Request;
import support.AppTestBase;
import support.Ui;
import util.PrefsUtil;

/** The search dialog opened from the course tab: its modes, a search and its result, its errors. */
public class SearchFilterTest extends AppTestBase {

    /**
     * Null until open or a test launches; kept for the whole test so repeated opens reuse the same
     * activity.
     */
    private MainActivity activity;
    /**
     * The SearchFilterDialogFragment root view, reassigned on each open.
     */
    private View dialog;

    @Test
    public void searchInAStoreShowsTheResultAndTellsTheCourseTab() throws Exception {
        View searchButton = open();
        // The search button, disabled by the tap in open, is enabled again once the dialog has
        // loaded.
        assertTrue(searchButton.isEnabled());
        click(R.id.txt_choose_store);
        Ui.pick(fm(), 2);
        settle(dialog);
        // The dialog shows the full store name, while the course tab's label below gets the
        // truncated form, so the choice reaches both.
        assertEquals("Daan Studio", text(R.id.txt_choose_store));
        assertEquals("s02", PrefsUtil.getString(context, "StringRememberStoreId"));
        View course = fm().findFragmentByTag(MainActivity.Tab.COURSE.name()).requireView();
        assertEquals("Daan ...", ((TextView) course.findViewById(R.id.txt_choose_store)).getText().toString());

        click(R.id.txt_course_choose_item);
        Ui.pick(fm(), 1);
        settle(dialog);
        assertEquals("Yoga Flow", text(R.id.txt_course_choose_item));
        click(R.id.btn_search);
        // Searching closes the filter dialog; the detail then has to match a search for the same
        // course in the chosen store.
        assertNull(fm().findFragmentByTag("SearchFilterDialogFragment"));
        assertEquals(resultRows("type=COURSE&itemId=yoga&storeId=s02"), shownResult());
    }

    @Test
    public void eachModeAsksForItsItemAndThePlaceholderCannotBeSearched() throws Exception {
        open();
        TextView item = dialog.findViewById(R.id.txt_course_choose_item);
        // The item field's hint follows the mode: the course hint first, the teacher hint after
        // the radio switch.
        assertEquals("Choose a course", item.getHint().toString());
        click(R.id.txt_course_choose_item);
        Ui.pick(fm(), 3);
        settle(dialog);
        assertTrue(dialog.findViewById(R.id.btn_search).isEnabled());
        click(R.id.txt_course_choose_item);
        // Entry 0 is the placeholder: choosing it clears the item text and disables search.
        Ui.pick(fm(), 0);
        settle(dialog);
        assertEquals("", item.getText().toString());
        assertFalse(dialog.findViewById(R.id.btn_search).isEnabled());

        ((RadioButton) dialog.findViewById(R.id.rbtn_Teacher)).setChecked(true);
        // Switching to teacher mode leaves search disabled until a teacher is picked.
        assertEquals("Choose a teacher", item.getHint().toString());
        assertFalse(dialog.findViewById(R.id.btn_search).isEnabled());
        click(R.id.txt_course_choose_item);
        Ui.pick(fm(), 1);
        settle(dialog);
        assertEquals("Anna Lee", item.getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_search).isEnabled());

        ((RadioButton) dialog.findViewById(R.id.rbtn_Time)).setChecked(true);
        // Time mode fills its default range at once, so search is enabled without a pick, and the
        // query below uses those bounds.
        assertEquals("06:00 - 23:00", item.getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_search).isEnabled());
        click(R.id.btn_search);
        assertEquals(resultRows("type=TIME&timeStart=06:00&timeEnd=23:00"), shownResult());
    }

    @Test
    public void aCourseWithAShopLinkOpensTheShop() throws Exception {
        open();
        click(R.id.txt_course_choose_item);
        // The fifth course carries an ecLink in its search answer, so searching opens
        // SearchDialogFragment instead of the result detail.
        Ui.pick(fm(), 4);
        settle(dialog);
        assertEquals("Reformer Pilates", text(R.id.txt_course_choose_item));
        click(R.id.btn_search);
        JsonObject link = Ui.get(stub.port(), "brands/actionfitness/search?type=COURSE&itemId=pilates")
                .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("ecLink");
        Fragment shop = fm().findFragmentByTag("SearchDialogFragment");
        // The loaded address carries the brand, the link's ticket id and from=app, and the filter
        // dialog stays open beneath the shop page.
        assertEquals("https://ec.shop.example/?brandId=actionfitness&ticketId=" + link.get("id").getAsString() + "&from=app",
                shadowOf((WebView) shop.requireView().findViewById(R.id.dialog_web_view)).getLastLoadedUrl());
        assertNotNull(fm().findFragmentByTag("SearchFilterDialogFragment"));
    }

    @Test
    public void withTheStoreFilterOffTheSearchTakesEveryStore() throws Exception {
        // The flag is static, so the finally block turns it back on for later tests.
        AppConfig.showStoreFilter = false;
        try {
            open();
            click(R.id.txt_course_choose_item);
            Ui.pick(fm(), 1);
            settle(dialog);
            click(R.id.btn_search);
            // With the store filter off, the query carries no storeId.
            assertEquals(resultRows("type=COURSE&itemId=yoga"), shownResult());

            // An empty stores array must still let the dialog load, which open itself asserts.
            Ui.rewrite("/search-filter", json -> json.getAsJsonObject().add("stores", new JsonArray()));
            open(); // nor does a brand without stores stop the dialog
        } finally {
            AppConfig.showStoreFilter = true;
        }
    }

    @Test
    public void aRefusedFilterRequestShowsTheServersMessage() throws Exception {
        // Launching here makes open skip its own launch, so the interceptor below applies to the
        // dialog's requests.
        signIn();
        activity = launch();
        // The filter request goes to a path where the stand-in refuses it with 400 and a message.
        Ui.intercept(chain -> {
            Request request = chain.request();
            // Only the filter request is sent to the sibling schedules path, resolved against its
            // URL; every other request proceeds unchanged.
            boolean filter = request.url().encodedPath().endsWith("/search-filter");
            return chain.proceed(filter ? request.newBuilder().url(request.url().resolve("schedules")).build() : request);
        });
        // The message the stub returns for that path, which the error dialog must show word for
        // word.
        String message = Ui.get(stub.port(), "brands/actionfitness/schedules").getAsJsonObject().get("message").getAsString();
        open();
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refused load, search stays disabled.
        assertFalse(dialog.findViewById(R.id.btn_search).isEnabled());
    }

    /** Taps search on the course tab; returns that button once the dialog has loaded. */
    private View open() throws Exception {
        if (activity == null) {
            signIn();
            activity = launch();
        }
        View searchButton = fm().findFragmentByTag(MainActivity.Tab.COURSE.name()).requireView().findViewById(R.id.img_search);
        searchButton.performClick();
        // The button is disabled right after the tap, before the dialog's data arrives.
        assertFalse(searchButton.isEnabled());
        settle(activity.getWindow().getDecorView());
        dialog = fm().findFragmentByTag("SearchFilterDialogFragment").requireView();
        return searchButton;
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    /** A tap on the dialog; its buttons take one tap a second. */
    private void click(int id) throws InterruptedException {
        // The sleep is real time, so each click adds a second to the test.
        Thread.sleep(1000);
        dialog.findViewById(id).performClick();
        settle(activity.getWindow().getDecorView());
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> shownResult() {
        return Ui.detail(activity, "Search results");
    }

    /** The stand-in's search result as the detail rows: a header per date, then a row per class. */
    private List<String> resultRows(String query) throws Exception {
        // Reads the search answer for the same query the app is expected to send.
        JsonArray items = Ui.get(stub.port(), "brands/actionfitness/search?" + query)
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("items");
        List<String> rows = new ArrayList<>();
        for (JsonElement item : items) {
            // Item dates come as yyyy/MM/dd and are shown as "MM/dd (EEE)" with US weekday names,
            // independent of the device locale.
            LocalDate date = LocalDate.parse(item.getAsJsonObject().get("date").getAsString(), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            rows.add(date.format(DateTimeFormatter.ofPattern("MM/dd (EEE)", Locale.US)));
            for (JsonElement course : item.getAsJsonObject().getAsJsonArray("courses")) {
                JsonObject c = course.getAsJsonObject();
                // One row per class: "start - end: name · teacher · store".
                rows.add(c.get("startTime").getAsString() + " - " + c.get("endTime").getAsString() + ": "
                        + c.get("name").getAsString() + " · " + c.get("teacherName").getAsString() + " · " + c.get("storeName").getAsString());
            }
        }
        // A non-empty result keeps a test from passing on two empty lists.
        assertFalse(rows.isEmpty());
        return rows;
    }
}
