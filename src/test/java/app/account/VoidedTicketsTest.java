/*
 * Robolectric tests for the voided-tickets fragment, which MainActivity shows over its main page
 * and registers under the tag voided() looks up. It is opened from the account page's last ticket
 * row or by openVoidedTickets, and its list is read flat through Ui.rows, with group headers as
 * separate rows. When the server answers with an error or not at all, the fragment still shows the
 * cached tickets along with an alert. It also loads when hosted by a plain activity, and when
 * offline it rebuilds its rows from the invalidTicket preference.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.List;

import config.AppConfig;
import support.AppTestBase;
import support.Ui;
import util.PrefsUtil;
import web.WebDialogFragment;

/** The voided tickets (TicketInvalidFragment) opened from the account page's last ticket entry. */
public class VoidedTicketsTest extends AppTestBase {

    private MainActivity activity;

    private void settle() {
        settle(activity.getWindow().getDecorView());
    }

    private TicketInvalidFragment voided() {
        return (TicketInvalidFragment) activity.getSupportFragmentManager().findFragmentByTag("TicketInvalidFragment");
    }

    private List<String> rows() {
        return Ui.rows(voided().requireView().findViewById(R.id.invalid_data_list));
    }

    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /**
     * Six rows: three group headers, each followed by one ticket; only the used ticket adds its
     * time of use.
     */
    private static final List<String> GROUPED = List.of("Expired",
            "Guest pass | Expired | Bring a friend | Code GP-1990 | Valid until " + day(-3),
            "Used",
            "Towel | Used | Towel service | Code TW-1102 | Valid until " + day(5) + " | Used " + day(-1) + " 18:20",
            "Refunded",
            "Refund | Refunded | Spin 5-class pack | Code SP-0005 | Valid until " + day(-12));

    @Test
    public void lastTicketEntryOpensGroupedVoidedTickets() throws Exception {
        signIn();
        activity = launch();
        activity.switchTab(MainActivity.Tab.MY, 0);
        settle();
        RecyclerView tickets = Ui.find(activity.getSupportFragmentManager(), MyAccountInfoFragment.class)
                .requireView().findViewById(R.id.recycler_ticket_list);
        // the wallet's last ticket, without a mask id, is the entry to the voided tickets
        tickets.findViewHolderForAdapterPosition(tickets.getAdapter().getItemCount() - 1).itemView.performClick();
        settle();
        // The main page container is shown while the voided list is open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_page).getVisibility());
        assertEquals(GROUPED, rows());

        RecyclerView list = voided().requireView().findViewById(R.id.invalid_data_list);
        // Position 5 is the refunded ticket; clicking it opens a shop page for its code.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        settle();
        WebDialogFragment shop = Ui.find(activity.getSupportFragmentManager(), WebDialogFragment.class);
        assertEquals("https://shop.actionfitness.example/t/SP-0005",
                shadowOf((WebView) shop.requireView().findViewById(R.id.dialog_web_view)).getLastLoadedUrl());
        shop.dismiss();

        // Closing removes the fragment and hides the main page again.
        voided().requireView().findViewById(R.id.img_cancel).performClick();
        settle();
        assertNull(voided());
        assertEquals(View.GONE, activity.findViewById(R.id.main_page).getVisibility());
    }

    @Test
    public void reopenedAfterServerErrorsShowsTheCachedTickets() throws Exception {
        signIn();
        activity = launch();
        activity.openVoidedTickets();
        settle();
        assertEquals(GROUPED, rows());
        // Backing out closes the list, so each reopen below starts fresh.
        activity.onBackPressed();

        // A different member id makes the server refuse with 403.
        AppConfig.memberId = "m002";
        assertReopenShowsCache("These tickets belong to another member"); // 403 with the server's text
        AppConfig.sessionId = "sess-gone";
        assertReopenShowsCache("Your session has expired, please sign in again"); // 401
        // With the stub stopped the request gets no answer at all.
        stub.stop();
        assertReopenShowsCache("Something went wrong. Please try again later."); // no answer
    }

    /**
     * Each reopen must show the cached rows together with an alert carrying the expected message,
     * then dismiss it and back out.
     */
    private void assertReopenShowsCache(String message) {
        activity.openVoidedTickets();
        settle();
        assertEquals(GROUPED, rows());
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.onBackPressed();
    }

    @Test
    public void anotherHostShowsTheTicketsWithoutTheLoadingOverlay() throws Exception {
        signIn();
        launch();
        // A bare FragmentActivity has no loading overlay, yet the tickets still load; launch
        // beforehand sets up the app state.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TicketInvalidFragment voided = new TicketInvalidFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, voided).commitNow();
        settle(host.getWindow().getDecorView());
        assertEquals(GROUPED, Ui.rows(voided.requireView().findViewById(R.id.invalid_data_list)));
    }

    @Test
    public void offlineShowsTheCacheWithLinesFilledInOrder() throws Exception {
        signIn();
        activity = launch();
        // Cached groups: T's lines are A, empty, B, C, D and show as A, B, C, since empty lines
        // are skipped and three are kept in order; U shows only E; the empty group shows just its
        // header.
        PrefsUtil.putString(context, "invalidTicket", "[{\"groupName\":\"Old\",\"dataList\":["
                + "{\"title\":\"T\",\"lines\":[\"A\",\"\",\"B\",\"C\",\"D\"]},{\"title\":\"U\",\"lines\":[\"\",\"E\"]}]},"
                + "{\"groupName\":\"None\",\"dataList\":[]}]");
        Ui.offline(context);
        activity.openVoidedTickets();
        settle();
        assertEquals(List.of("Old", "T | A | B | C", "U | E", "None"), rows());
    }
}
