/*
 * Robolectric tests that sign in, launch MainActivity, move to the My tab and drive the account
 * fragment's page through clicks and pull-to-refresh. They check the rendered texts, dialogs,
 * toasts and stored preferences. Server answers are changed per test through Ui.rewrite hooks on a
 * path's JSON and Ui.intercept on the HTTP chain, so a hook must be set before the click or
 * refresh that reloads that path. The activity, account fragment and page fields are set by
 * openMyTab, which a test must call before click, refresh or settle. Expected dates are built from
 * the current day with the offsets the page is expected to show.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.detail.InfoDetailDialog;
import config.AppConfig;
import dialog.ConfirmDialog;
import dialog.HintDialog;
import support.AppTestBase;
import support.Ui;
import ticket.TicketDetailDialog;
import util.PrefsUtil;
import web.WebDialogFragment;

/** The My tab's account page (issue 6): wallet, tickets, cards, details, refresh and logout. */
public class MyAccountTest extends AppTestBase {

    /**
     * Set by openMyTab; page and account are reassigned after logout because the account fragment
     * is rebuilt then.
     */
    private MainActivity activity;
    private MyAccountInfoFragment account;
    private View page;

    /**
     * Switches to the My tab at index 0 and settles before the lookup, so the fragment is
     * attached; requireView throws if its view was never created.
     */
    private void openMyTab() {
        activity = launch();
        activity.switchTab(MainActivity.Tab.MY, 0);
        settle();
        account = Ui.find(activity.getSupportFragmentManager(), MyAccountInfoFragment.class);
        page = account.requireView();
    }

    /**
     * Depends on activity, so it only works once launch has run.
     */
    private void settle() {
        settle(activity.getWindow().getDecorView());
    }

    /**
     * Looks the id up in the account page only, not in dialogs; settling afterwards lets the
     * dialogs and toasts the click starts exist before the asserts run.
     */
    private void click(int id) {
        page.findViewById(id).performClick();
        settle();
    }

    private int selectedTab() {
        return ((TabLayout) activity.findViewById(R.id.main_tab_bar)).getSelectedTabPosition();
    }

    /**
     * ISO form with dashes, as LocalDate.toString gives, matching how ticket periods are printed.
     */
    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /**
     * Banner form: the year, a spaced bar, then a two-digit month and day joined by a dot.
     */
    private static String yearAndMonthDay(int days) {
        LocalDate date = LocalDate.now().plusDays(days);
        return date.getYear() + " | " + date.format(DateTimeFormatter.ofPattern("MM.dd"));
    }

    @Test
    public void walletShowsMemberOpensLinkAndResendsVerification() throws Exception {
        signIn();
        openMyTab();
        // The first six texts in page order: greeting, name, notice, link label, verification
        // prompt and its resend button.
        assertEquals(List.of("Welcome back, Mei!", "Mei Lin", "Free towels all month at Xinyi Studio.", "Member rules",
                "Please verify your email address: mei.lin@example.com", "Resend"), texts(page).subList(0, 6));
        // The suspend panel stays hidden for a member who is not suspended.
        assertEquals(View.GONE, page.findViewById(R.id.layout_suspend_info).getVisibility());

        // The link opens a web dialog in the account fragment's child manager, titled with the
        // link label; it cannot be dismissed by back or outside taps.
        click(R.id.btn_link);
        WebDialogFragment link = Ui.find(account.getChildFragmentManager(), WebDialogFragment.class);
        assertEquals(List.of("Member rules"), texts(link.requireView()));
        WebView web = link.requireView().findViewById(R.id.dialog_web_view);
        assertEquals("https://actionfitness.example/rules", shadowOf(web).getLastLoadedUrl());
        assertFalse(link.isCancelable());

        click(R.id.txt_verify_resend);
        assertEquals("Verification email sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suspendedMemberSeesPanelReasonAndResendRefusal() throws Exception {
        signIn();
        // Overwrites the session and member that signIn stored, so the page's requests carry the
        // suspended member's identity.
        PrefsUtil.putString(context, "sessionId", "sess-suspended-4b");
        PrefsUtil.putString(context, "memberId", "m004");
        openMyTab();
        // Five days ahead in slashed year/month/day form, with noon as the end time.
        String until = LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 12:00";
        List<String> shown = texts(page);
        assertTrue(shown.contains("Booking suspended until " + until));
        assertFalse(shown.contains("Your account is suspended.")); // a notice carrying the suspend text is hidden

        click(R.id.txt_verify_resend);
        assertEquals("Could not send the verification email (code 10051).", ShadowToast.getTextOfLatestToast());

        // The panel opens a hint whose text repeats the end time and the missed and late-cancel
        // counts.
        click(R.id.layout_suspend_info);
        HintDialog hint = Ui.find(account.getChildFragmentManager(), HintDialog.class);
        assertEquals(List.of("Account suspended", "You cannot book classes until " + until + ". Reason: 3 missed and 5"
                + " late-cancelled bookings. Existing bookings are kept. Please contact the store for help.", "OK"),
                texts(hint.requireView()));
        // The hint's other button sends the user to the Course tab.
        hint.requireView().findViewById(R.id.dialog_btn_other).performClick();
        settle();
        assertEquals(MainActivity.Tab.COURSE.ordinal(), selectedTab());

        Ui.rewrite("/member", json -> { // suspended for good: no end time
            json.getAsJsonObject().addProperty("foreverSuspend", true);
            json.getAsJsonObject().remove("suspendEndTime");
        });
        // Returns to the My tab that the hint button left, so the refresh below reloads the
        // changed /member answer.
        activity.switchTab(MainActivity.Tab.MY, 0);
        refresh();
        assertTrue(texts(page).contains("Booking suspended with no end date"));
    }

    @Test
    public void resendToastFollowsTheServerCode() throws Exception {
        signIn();
        openMyTab();
        // brandId is static and outlives this test, so the finally block restores it even when an
        // assert fails.
        try {
            click(R.id.txt_verify_resend);
            click(R.id.txt_verify_resend); // -10002, sent a moment ago: told as sent
            // Two toasts: the second resend's code is shown as success, not as an error.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("Verification email sent.", ShadowToast.getTextOfLatestToast());
            AppConfig.brandId = "otherbrand"; // -10049
            click(R.id.txt_verify_resend);
            assertEquals("Could not send the verification email (code 10049).", ShadowToast.getTextOfLatestToast());
            // A slash in the brand breaks the path into a 404; no toast is shown, so the count
            // stays at 3.
            AppConfig.brandId = "other/brand"; // 404 is no code the app tells
            click(R.id.txt_verify_resend);
            assertEquals(3, ShadowToast.shownToastCount());
        } finally {
            AppConfig.brandId = "actionfitness";
        }
    }

    @Test
    public void ticketsPendingTicketsAndTheirDetail() throws Exception {
        signIn();
        openMyTab();
        RecyclerView tickets = page.findViewById(R.id.recycler_ticket_list);
        // the pending ticket's mask is asked for before the Towel's; each row shows its own
        assertEquals(List.of("Guest pass | Bring a friend | " + day(-10) + " ~ " + day(20) + " | × 1",
                "Towel | Towel service | " + day(-3) + " ~ " + day(4) + " | " + day(0) + " 06:00-23:00 | × 3",
                "Points | Protein shake | " + day(-30) + " ~ " + day(60) + " | 120 pts",
                "Voided tickets | Used, expired and refunded tickets"), Ui.rows(tickets));
        // Pending tickets go to their own list and are absent from the main one.
        RecyclerView pending = page.findViewById(R.id.recycler_pending_ticket_list);
        assertEquals(List.of("Refund | Yoga 10-class pack | " + day(-40) + " ~ " + day(10) + " | × 1"), Ui.rows(pending));

        // Position 1 is the Towel row, whose periods list today's slot and two later ones.
        tickets.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        TicketDetailDialog detail = Ui.find(account.getChildFragmentManager(), TicketDetailDialog.class);
        assertEquals(List.of("Ticket details", "Towel Towel service " + day(-3) + " ~ " + day(4), "Status: 0", "4 days left",
                "Current period", day(0) + " 06:00-23:00", "Other periods", day(1) + " 06:00-23:00 " + day(2) + " 10:00-18:00"),
                texts(detail.requireView()));
        detail.dismiss();
        // The guest pass has no time limit, so its detail ends at the days left, with no period
        // sections.
        tickets.findViewHolderForAdapterPosition(0).itemView.performClick(); // no time limit: no periods of the Towel's
        settle();
        assertEquals(List.of("Ticket details", "Guest pass Bring a friend " + day(-10) + " ~ " + day(20), "Status: 0",
                "20 days left"), texts(detail.requireView()));

        // Pending tickets open the same dialog type, titled differently and showing status -2.
        pending.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        detail = Ui.find(account.getChildFragmentManager(), TicketDetailDialog.class);
        assertEquals(List.of("Pending ticket", "Refund Yoga 10-class pack " + day(-40) + " ~ " + day(10), "Status: -2",
                "10 days left"), texts(detail.requireView()));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp-xhdpi") // the card list must not fit, or it can't open at a card
    public void cardBannerAndMyCardsDetailWithTimeCardEntry() throws Exception {
        // Zeroed before launch; the entry checks below use the fee MainActivity loads when it
        // starts.
        AppConfig.TIME_ENTRY_FEE = 0;
        signIn();
        openMyTab();
        RecyclerView banner = page.findViewById(R.id.recycler_card_banner);
        assertEquals(List.of("Gym time card | 12.5 left | " + yearAndMonthDay(-15) + " | Valid at: Xinyi Studio",
                "10 classes | 6 left | " + yearAndMonthDay(-20) + " | Valid at all stores",
                "Monthly unlimited | " + yearAndMonthDay(-10) + " | Valid until "
                        + LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))), Ui.rows(banner));
        TextView name = banner.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_name);
        // Card titles use the passcards' theme colour rather than the default text colour.
        assertEquals(Color.WHITE, name.getCurrentTextColor()); // the passcards' theme title colour

        click(R.id.my_card_detail);
        // The My cards detail lists course access first, then each card's fields in banner order.
        List<String> rows = Ui.detail(activity, "My cards");
        assertEquals(List.of("Reformer Pilates", "Reformer Pilates: Until " + dotted(30), "Boxing Basics: Until " + dotted(50),
                "Gym time card", "Valid at: Xinyi Studio", "Start date: " + dotted(-15), "Expires: " + dotted(75),
                "Remaining: 12.5", "Used: 7", "Entry: allowed", "10 classes"), rows.subList(0, 11));
        assertTrue(rows.containsAll(List.of("Remaining: 6", "Monthly unlimited", "Valid until " + dotted(20))));

        // After scrolling to the count card, the detail opens scrolled to it: past row 3 with row
        // 10 fully shown.
        banner.smoothScrollToPosition(1); // the count card; the detail opens at it
        settle();
        click(R.id.my_card_detail);
        RecyclerView detail = Ui.find(activity.getSupportFragmentManager(), InfoDetailDialog.class).requireView()
                .findViewById(R.id.ticket_record_detail_data_list);
        LinearLayoutManager shown = (LinearLayoutManager) detail.getLayoutManager();
        assertTrue(shown.findFirstVisibleItemPosition() > 3 && shown.findLastCompletelyVisibleItemPosition() >= 10);

        // A one-element array lets the rewrite lambda read a value changed later; each detail
        // click requests /passcards again.
        double[] remaining = {0.5};
        Ui.rewrite("/passcards", json -> card(json, 0).addProperty("remaining", remaining[0]));
        click(R.id.my_card_detail);
        // below the entry fee of 1 that MainActivity loaded from the backend's time-card config
        assertTrue(Ui.detail(activity, "My cards").containsAll(List.of("Remaining: 0.5", "Entry: refused")));
        // With nothing left, entry is still allowed because hours not yet active cover the fee.
        remaining[0] = 0;
        click(R.id.my_card_detail);
        // none left, but the 3 hours not active yet cover the fee
        assertTrue(Ui.detail(activity, "My cards").containsAll(List.of("Remaining: 0", "Entry: allowed")));
    }

    private static String dotted(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    }

    /**
     * Throws if the cards array is missing or index is out of range.
     */
    private static JsonObject card(JsonElement passcards, int index) {
        return passcards.getAsJsonObject().getAsJsonArray("cards").get(index).getAsJsonObject();
    }

    @Test
    public void bannerDimsCardsWhileNoCardIsValid() throws Exception {
        signIn();
        openMyTab();
        RecyclerView banner = page.findViewById(R.id.recycler_card_banner);
        // Full opacity marks a card that can be used for booking.
        assertEquals(1f, alpha(banner, 0), 0f); // the stand-in's count card is valid
        // Position 2 lies past the end of the one- and two-card lists below, so each refresh must
        // cope with a kept position that no longer exists.
        banner.smoothScrollToPosition(2); // the position kept is past the shorter lists below
        settle();

        // Read by the rewrite at every refresh: the cards array is rebuilt from these indices of
        // the served list, and the account state's suspend flag is set.
        List<Integer> keep = new ArrayList<>();
        boolean[] suspend = {false};
        Ui.rewrite("/passcards", json -> {
            JsonArray kept = new JsonArray();
            for (int i : keep) {
                kept.add(json.getAsJsonObject().getAsJsonArray("cards").get(i));
            }
            json.getAsJsonObject().add("cards", kept);
            json.getAsJsonObject().getAsJsonObject("accountState").addProperty("suspend", suspend[0]);
        });
        // With only the time card nothing can be booked, so the banner dims to half opacity.
        keep.add(0); // the time card alone: no card to book with
        refresh();
        assertEquals(0.5f, alpha(banner, 0), 0f);
        keep.add(1); // with the count card
        refresh();
        assertEquals(1f, alpha(banner, 0), 0f);
        // remove(int) drops by index; index 1 holds the value 1, leaving [0], the time card alone.
        keep.remove(1); // the time card alone while suspended: every card counts
        suspend[0] = true;
        refresh();
        assertEquals(1f, alpha(banner, 0), 0f);
        keep.clear();
        refresh();
        // With no cards the whole card section is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.layout_my_card_info).getVisibility());
    }

    @Test
    public void myCardsChainWithoutCoursesAnswerOrCards() throws Exception {
        signIn();
        openMyTab();
        click(R.id.my_card_detail);
        assertEquals("Reformer Pilates", Ui.detail(activity, "My cards").get(0)); // the course card first
        // One array shared by both hooks selects the /passcards behaviour for the next request.
        int[] passcards = {0}; // 1: refused, 2: the time card renamed, 3: no cards
        // Only /passcards requests in mode 1 are answered with 500; every other response passes
        // unchanged.
        Ui.intercept(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            boolean refused = passcards[0] == 1 && chain.request().url().encodedPath().endsWith("/passcards");
            return refused ? response.newBuilder().code(500).build() : response;
        });
        Ui.rewrite("/passcards", json -> {
            if (passcards[0] == 2) {
                card(json, 0).addProperty("name", "Gym card");
            } else if (passcards[0] == 3) {
                json.getAsJsonObject().getAsJsonArray("cards").asList().clear();
            }
        });
        // Course access stays empty from here on, so the detail holds cards only.
        Ui.rewrite("/course-access", json -> json.getAsJsonArray().asList().clear());

        click(R.id.my_card_detail); // no courses now
        RecyclerView banner = page.findViewById(R.id.recycler_card_banner);
        banner.smoothScrollToPosition(1);
        settle();
        // Scrolling the banner stores the card now in view, cc-01, as the card to open at.
        assertEquals("cc-01", PrefsUtil.getString(context, "scroll_to_this_card_id"));

        passcards[0] = 1;
        // With the cards request failing, no detail list is built from it.
        click(R.id.my_card_detail); // the passcards fail: the chain ends there
        passcards[0] = 2;
        refresh();
        assertTrue(Ui.rows(banner).get(0).startsWith("Gym card |")); // a plain reload refreshes the banner

        passcards[0] = 3;
        click(R.id.my_card_detail);
        // With no courses and no cards the detail shows only a not-found row.
        assertEquals(List.of("Not found"), Ui.detail(activity, "My cards")); // neither courses nor cards
    }

    private void refresh() {
        // Triggers the swipe layout's refresh listener as a pull gesture would, then settles so
        // the reloads finish.
        Pull.refresh(page.findViewById(R.id.layout_swipe_refresh));
        settle();
    }

    /**
     * Reads the opacity of the card body, not the whole row.
     */
    private static float alpha(RecyclerView banner, int position) {
        return Ui.row(banner, position).findViewById(R.id.card_body).getAlpha();
    }

    @Test
    public void activityLogMyInfoRefreshAndLogout() throws Exception {
        signIn();
        openMyTab();
        click(R.id.my_ticket_detail);
        // The log excludes the pending ticket and the voided-tickets entry row.
        List<String> log = Ui.detail(activity, "Activity log"); // not the pending ticket, not the voided-tickets entry
        assertEquals(List.of("Guest pass · Bring a friend", "Period: " + day(-10) + " ~ " + day(20), "Count: 1"), log.subList(0, 3));
        // Rows without a colon and space are ticket headers, so exactly the three main tickets
        // remain.
        assertEquals(List.of("Guest pass · Bring a friend", "Towel · Towel service", "Points · Protein shake"),
                log.stream().filter(row -> !row.contains(": ")).collect(Collectors.toList()));
        click(R.id.imgMyInfo);
        assertEquals(List.of("Name: Mei Lin"), Ui.detail(activity, "My info"));

        Ui.rewrite("/wallet", json -> json.getAsJsonObject().addProperty("name", "Mei L."));
        Ui.rewrite("/member", json -> {
            json.getAsJsonObject().addProperty("suspend", true);
            json.getAsJsonObject().addProperty("suspendEndTime", "2030-01-02 08:00:00");
        });
        Ui.rewrite("/passcards", json -> card(json, 0).addProperty("name", "Gym card"));
        refresh();
        assertTrue(texts(page).containsAll(List.of("Mei L.", "Booking suspended until 2030/01/02 08:00", "Gym card")));
        click(R.id.imgMyInfo);
        assertEquals(List.of("Name: Mei L.", "Booking suspended until 2030/01/02 08:00"), Ui.detail(activity, "My info"));
        // The course tab's fragment is found by its tab name tag; booked-date marks show the
        // member's reservations.
        View course = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.Tab.COURSE.name()).requireView();
        assertTrue(marks(course) > 0);

        click(R.id.imgLogOut);
        ConfirmDialog confirm = Ui.find(account.getChildFragmentManager(), ConfirmDialog.class);
        assertEquals(List.of("Log out of this account?", "Cancel", "OK"), texts(confirm.requireView()));
        confirm.requireView().findViewById(R.id.dialog_btn_confirm).performClick();
        settle();
        // Confirming logout clears the stored session as well as the static copy in AppConfig.
        assertNull(PrefsUtil.getString(context, "sessionId"));
        assertNull(AppConfig.sessionId);
        assertEquals(MainActivity.Tab.MY.ordinal(), selectedTab());
        // the member's cached data is gone and the My page is built afresh, signed out
        for (String key : new String[]{"myWalletWithPointType", "passCardInfos", "bookingOrderList", "pUserReservedInfos",
                "scroll_to_this_card_id", "cantDelAccount_fromTicket", "cantDelAccount_fromPasscard"}) {
            assertNull(key, PrefsUtil.getString(context, key));
        }
        assertEquals(0, marks(course));
        // Logout replaces the account fragment, so the page is looked up again and must be a
        // different view without the member's name or card.
        View old = page;
        account = Ui.find(activity.getSupportFragmentManager(), MyAccountInfoFragment.class);
        page = account.requireView();
        assertTrue(page != old && !texts(page).contains("Mei L.") && !texts(page).contains("Gym card"));
        // Clearing the log first means only lines written by this refresh are checked.
        ShadowLog.clear();
        refresh(); // signed out: nothing reloads
        assertFalse(ShadowLog.getLogs().stream().anyMatch(line -> line.msg.contains("Request MyWalletWithPointTypeAPI")));
    }

    /** The course tab's dates marked as booked. */
    private static int marks(View course) {
        // Counts the tab strip's children whose booked mark is visible; zero after logout means
        // the reservations were cleared.
        int marks = 0;
        ViewGroup tabs = course.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            marks += tabs.getChildAt(i).findViewById(R.id.view_tab_reserved).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return marks;
    }

}
