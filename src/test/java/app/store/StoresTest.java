/*
 * Opens the third page of the About tab and checks the store list, the preference strings saved
 * from it, the store detail, and the page shown when the brand has only one store, each against
 * the stub's stores endpoint. status and todaysHours rebuild the status line and today's hours the
 * way the screens show them. marked and bold read the styling back out of the views: spans on the
 * list titles and typefaces on the single-store page. storePage signs in, launches and switches
 * tabs, setting the activity field that the detail lookups use.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.Pull;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import config.AppConfig;
import config.FeatureFlags;
import support.AppTestBase;
import support.Ui;
import util.PrefsUtil;

/** About > stores: the store list, its saved ids and phones, the store detail, and the single-store page. */
public class StoresTest extends AppTestBase {

    /**
     * Set by storePage and used to read the detail screen.
     */
    private MainActivity activity;

    @Test
    public void storeListShowsEachStoresStatusAndTodaysHoursAndOpensItsDetail() throws Exception {
        RecyclerView list = storePage(StoreListFragment.class).findViewById(R.id.about_store_list);
        List<JsonObject> stores = stores();
        // Tapping the second store opens the "Store" detail for it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(activity.getWindow().getDecorView());
        List<String> detail = Ui.detail(activity, "Store");
        JsonObject store = stores.get(1);
        // The first four detail rows are the name, description, phone and address, in that order.
        assertEquals(List.of(store.get("name").getAsString(), store.get("description").getAsString(),
                "Phone: " + store.get("phone").getAsString(), "Address: " + store.get("address").getAsString()), detail.subList(0, 4));
        // The row just above the "Opening hours" header is today's status.
        int week = detail.indexOf("Opening hours");
        assertEquals("Today: " + status(store), detail.get(week - 1));
        // Week rows follow the header one per day, so days[5] sits at week + 6 and the last day at
        // week + 7, which the stub data has closed.
        JsonObject saturday = store.getAsJsonObject("weeklyHours").getAsJsonArray("days").get(5).getAsJsonObject();
        assertEquals(List.of("Saturday: " + time(saturday.getAsJsonObject("openTime")) + " - " + time(saturday.getAsJsonObject("closeTime")),
                "Sunday: Closed"), detail.subList(week + 6, week + 8)); // a row per day; a closed day says so

        List<String> rows = Ui.rows(list);
        // One row per store, in the endpoint's order.
        assertEquals(stores.size(), rows.size());
        // The weekday name uses the default locale, as the list does.
        String weekday = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
        // highlightColor is held without its '#', which is added here before parsing.
        int highlight = Color.parseColor("#" + AppConfig.highlightColor);
        for (int i = 0; i < stores.size(); i++) {
            String today = todaysHours(stores.get(i));
            // A store with no entry flagged today gets no third line.
            String bold = today == null ? null : weekday + " " + today;
            String shown = stores.get(i).get("name").getAsString() + "\n" + status(stores.get(i)) + (bold == null ? "" : "\n" + bold);
            // Ui.rows joins a row's lines with spaces, while the title text keeps its line breaks.
            assertEquals(shown.replace('\n', ' '), rows.get(i));
            Spanned title = (Spanned) ((TextView) Ui.row(list, i).findViewById(R.id.item_name)).getText();
            assertEquals(shown, title.toString());
            // Only the weekday and hours line is styled, first bold and then in the highlight
            // colour; a store without it has no spans. The order follows marked, which lists style
            // spans before colour spans.
            assertEquals(bold == null ? List.of() : List.of(bold + " bold", bold + " " + highlight), marked(title));
        }
    }

    /** The parts of the text set in bold and in a colour. */
    private static List<String> marked(Spanned text) {
        List<String> marked = new ArrayList<>();
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            // Any other style is reported by its number, so an unexpected style shows up in the
            // failure message.
            marked.add(part(text, span) + (span.getStyle() == Typeface.BOLD ? " bold" : " style " + span.getStyle()));
        }
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            marked.add(part(text, span) + " " + span.getForegroundColor());
        }
        return marked;
    }

    private static String part(Spanned text, Object span) {
        // The text covered by the span.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void storeIdsAndPhonesAreJoinedInOrderAndTheIdListsSaved() throws Exception {
        View page = storePage(StoreListFragment.class);
        List<String> ids = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        List<String> signIn = new ArrayList<>();
        for (JsonObject store : stores()) {
            ids.add(store.get("storeId").getAsString());
            phones.add(store.get("phone").getAsString());
            // Only stores with bookingSignInEnabled join the sign-in list, so it can be an empty
            // string.
            if (store.get("bookingSignInEnabled").getAsBoolean()) {
                signIn.add(store.get("storeId").getAsString());
            }
        }
        // Ids and phones are joined with "_" and the course-access ids with ",", all in store
        // order.
        assertEquals(String.join("_", ids), PrefsUtil.getString(context, "pStoreID"));
        assertEquals(String.join("_", phones), PrefsUtil.getString(context, "pStorePhone"));
        assertEquals(String.join(",", ids), PrefsUtil.getString(context, "pEnableCourseAccessStoreIDs"));
        assertEquals(String.join(",", signIn), PrefsUtil.getString(context, "pEnableBookingSignInIDs"));

        // With course access off, a refresh must save an empty course-access list; the static flag
        // is restored in the finally block.
        FeatureFlags.setCourseAccessEnabled(false);
        try {
            Pull.refresh(page.findViewById(R.id.layout_refresh));
            settle(page);
            assertEquals("", PrefsUtil.getString(context, "pEnableCourseAccessStoreIDs"));
        } finally {
            FeatureFlags.setCourseAccessEnabled(true);
        }
    }

    @Test
    public void aBrandOfOneStoreShowsItsStoreAlone() throws Exception {
        JsonObject data = data();
        JsonArray stores = data.getAsJsonArray("stores");
        // Keeps only the first store in the data.
        while (stores.size() > 1) {
            stores.remove(1);
        }
        // The running stub is stopped and the trimmed data served on a new port before launch, so
        // the app sees one store from the start.
        stub.stop();
        serve(data);
        // With one store, the About page holds StoreAltFragment in place of the list.
        View page = storePage(StoreAltFragment.class);
        JsonObject store = stores().get(0);
        List<String> texts = texts(page);
        for (String shown : new String[]{store.get("name").getAsString(), store.get("description").getAsString(), status(store),
                "Address: " + store.get("address").getAsString(), "Phone: " + store.get("phone").getAsString()}) {
            // All the page's texts are the failure message, so a missing one can be compared by
            // eye.
            assertTrue(texts.toString(), texts.contains(shown));
        }
        assertTrue(bold(page, store.get("name").getAsString()).contains(store.get("name").getAsString()));
        String today = todaysHours(store);
        // When the store has hours flagged for today, some shown text containing them must be
        // bold.
        assertTrue(today == null || !bold(page, today).isEmpty());
    }

    /** The shown bold texts on the page that contain part. */
    private static List<String> bold(View page, String part) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains part, not only equal texts.
        page.findViewsWithText(found, part, View.FIND_VIEWS_WITH_TEXT);
        List<String> bold = new ArrayList<>();
        for (View view : found) {
            TextView text = (TextView) view;
            // A view counts as bold only when shown and its typeface has the BOLD bit; a view with
            // no typeface set is skipped.
            if (text.isShown() && text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0) {
                bold.add(text.getText().toString());
            }
        }
        return bold;
    }

    private View storePage(Class<? extends androidx.fragment.app.Fragment> type) throws Exception {
        signIn();
        activity = launch();
        // The store page is the About tab's page at index 2.
        activity.switchTab(MainActivity.Tab.ABOUT, 2);
        settle(activity.getWindow().getDecorView());
        return Ui.find(activity.getSupportFragmentManager(), type).requireView();
    }

    private List<JsonObject> stores() throws Exception {
        List<JsonObject> stores = new ArrayList<>();
        for (JsonElement store : Ui.get(stub.port(), "brands/actionfitness/stores").getAsJsonArray()) {
            stores.add(store.getAsJsonObject());
        }
        return stores;
    }

    private static String time(JsonObject hourMinute) {
        // Zero-pads both fields, so hour 6 and minute 0 give "06:00".
        return String.format("%02d:%02d", hourMinute.get("hour").getAsInt(), hourMinute.get("minute").getAsInt());
    }

    /** "Open, 06:00 - 23:00" or "Closed, ..." for today's hours, or the no-hours text. */
    private String status(JsonObject store) {
        JsonObject hours = store.getAsJsonObject("businessHours");
        if (!hours.get("hasOpenTime").getAsBoolean()) {
            return context.getString(R.string.store_noopen_long);
        }
        String open = time(hours.getAsJsonObject("openTime"));
        String close = time(hours.getAsJsonObject("closeTime"));
        // The current time cut to HH:mm; since every value is zero-padded, string order matches
        // time order.
        String now = LocalTime.now().toString().substring(0, 5);
        // Open from the opening minute up to, but not including, the closing minute.
        boolean isOpen = now.compareTo(open) >= 0 && now.compareTo(close) < 0;
        return context.getString(R.string.store_status, context.getString(isOpen ? R.string.store_open : R.string.store_close),
                open + " - " + close);
    }

    /** Today's "HH:mm - HH:mm" of the store's week, or null when it is closed today. */
    private static String todaysHours(JsonObject store) {
        // A day counts only through its today flag, not the device clock, and null comes back when
        // no entry has that flag.
        for (JsonElement day : store.getAsJsonObject("weeklyHours").getAsJsonArray("days")) {
            if (day.getAsJsonObject().get("today").getAsBoolean()) {
                return time(day.getAsJsonObject().getAsJsonObject("openTime")) + " - " + time(day.getAsJsonObject().getAsJsonObject("closeTime"));
            }
        }
        return null;
    }
}
