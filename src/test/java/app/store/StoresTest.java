package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.Pull;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import app.Ui;
import config.AppConfig;
import config.FeatureFlags;
import support.AppTestBase;
import util.PrefsUtil;

/** About > stores: the store list, its saved ids and phones, the store detail, and the single-store page. */
public class StoresTest extends AppTestBase {

    private MainActivity activity;

    @Test
    public void storeListShowsEachStoresStatusAndTodaysHoursAndOpensItsDetail() throws Exception {
        RecyclerView list = storePage(StoreListFragment.class).findViewById(R.id.about_store_list);
        List<JsonObject> stores = stores();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(activity.getWindow().getDecorView());
        List<String> detail = Ui.rows(activity.getSupportFragmentManager().findFragmentByTag("InfoDetailDialog")
                .requireView().findViewById(R.id.ticket_record_detail_data_list));
        assertTrue(detail.toString(), detail.contains("storeId: " + stores.get(1).get("storeId").getAsString()));
        assertTrue(detail.toString(), detail.contains("phone: " + stores.get(1).get("phone").getAsString()));

        List<String> rows = Ui.rows(list);
        assertEquals(stores.size(), rows.size());
        for (int i = 0; i < stores.size(); i++) {
            JsonObject store = stores.get(i);
            assertTrue(rows.get(i), rows.get(i).contains(store.get("name").getAsString()));
            assertTrue("no [" + status(store) + "] in " + rows.get(i), rows.get(i).contains(status(store)));
            String today = todaysHours(store);
            assertTrue("no bold [" + today + "] in " + rows.get(i), today == null || Ui.texts(Ui.row(list, i), true).stream().anyMatch(t -> t.contains(today)));
        }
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
            if (store.get("bookingSignInEnabled").getAsBoolean()) {
                signIn.add(store.get("storeId").getAsString());
            }
        }
        assertEquals(String.join("_", ids), PrefsUtil.getString(context, "pStoreID"));
        assertEquals(String.join("_", phones), PrefsUtil.getString(context, "pStorePhone"));
        assertEquals(String.join(",", ids), PrefsUtil.getString(context, "pEnableCourseAccessStoreIDs"));
        assertEquals(String.join(",", signIn), PrefsUtil.getString(context, "pEnableBookingSignInIDs"));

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
    public void withTheStoreListOffTheBrandsStoreIsShown() throws Exception {
        AppConfig.storeListEnabled = false;
        View page;
        try {
            page = storePage(StoreAltFragment.class);
        } finally {
            AppConfig.storeListEnabled = true;
        }
        JsonObject store = stores().get(0);
        List<String> texts = Ui.texts(page, false);
        for (String shown : new String[]{store.get("name").getAsString(), store.get("description").getAsString(), status(store),
                "Address: " + store.get("address").getAsString(), "Phone: " + store.get("phone").getAsString()}) {
            assertTrue(texts.toString(), texts.contains(shown));
        }
        List<String> bold = Ui.texts(page, true);
        assertTrue(bold.toString(), bold.contains(store.get("name").getAsString()));
        String today = todaysHours(store);
        assertTrue(bold.toString(), today == null || bold.stream().anyMatch(t -> t.contains(today)));
    }

    private View storePage(Class<? extends androidx.fragment.app.Fragment> type) throws Exception {
        signIn();
        activity = launch();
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
        String now = LocalTime.now().toString().substring(0, 5);
        boolean isOpen = now.compareTo(open) >= 0 && now.compareTo(close) < 0;
        return context.getString(R.string.store_status, context.getString(isOpen ? R.string.store_open : R.string.store_close),
                open + " - " + close);
    }

    /** Today's "HH:mm - HH:mm" of the store's week, or null when it is closed today. */
    private static String todaysHours(JsonObject store) {
        for (JsonElement day : store.getAsJsonObject("weeklyHours").getAsJsonArray("days")) {
            if (day.getAsJsonObject().get("today").getAsBoolean()) {
                return time(day.getAsJsonObject().getAsJsonObject("openTime")) + " - " + time(day.getAsJsonObject().getAsJsonObject("closeTime"));
            }
        }
        return null;
    }
}
