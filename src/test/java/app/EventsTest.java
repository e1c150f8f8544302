/*
 * Robolectric tests of the signed-in app. The first test turns the network off, changes the
 * teacher filter and finds the cached page kept. It then fires the ConnectivityManager's
 * registered callbacks, showing that only a loss followed by availability reloads the page.
 * Another test gathers, tab by tab, the broadcast receivers with the app's action prefix and
 * checks their export flag. The last two call CancelUtil and AttributionBuilder directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import app.attribution.AttributionBuilder;
import app.cancel.CancelHandler;
import app.cancel.CancelUtil;
import app.teacher.TeacherInfoFragment;
import context.ContextHolder;
import model.Attribution;
import support.AppTestBase;
import support.Ui;

/** The network listener's reload event, and the library calls of app.cancel and app.attribution. */
public class EventsTest extends AppTestBase {

    @Test
    public void whenTheNetworkComesBackAPageShowingItsCacheLoadsAgain() throws Exception {
        signIn();
        MainActivity activity = launch();
        activity.switchTab(MainActivity.Tab.ABOUT, 0);
        View screen = activity.getWindow().getDecorView();
        settle(screen);
        TeacherInfoFragment teachers = Ui.find(activity.getSupportFragmentManager(), TeacherInfoFragment.class);
        TextView counter = teachers.requireView().findViewById(R.id.txt_counter);
        String all = counter.getText().toString();
        // The NetworkInfo returned here is kept so that being online can be restored later.
        NetworkInfo online = Ui.offline(context);
        teachers.requireView().findViewById(R.id.txt_filter).performClick();
        settle(screen);
        Ui.pick(teachers.getChildFragmentManager(), 1);
        settle(screen);
        // While offline, the type=1 page cannot be fetched, so the counter keeps the count of the
        // page already shown.
        assertEquals(all, counter.getText().toString()); // the cached page of all teachers

        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The saved network info is restored before the callbacks fire, so the page finds itself
        // online when it reacts.
        shadowOf(manager).setActiveNetworkInfo(online);
        // onAvailable alone, without an onLost before it, is treated as no change, so the counter
        // stays the same.
        reconnect(manager, false, screen);
        assertEquals(all, counter.getText().toString()); // never lost, so nothing came back
        reconnect(manager, true, screen);
        // After onLost and then onAvailable, the page reloads with the chosen filter, so the
        // counter must match the server's count for type=1.
        String privates = "Teachers: " + Ui.get(stub.port(), "brands/actionfitness/teachers?type=1").getAsJsonObject().get("count").getAsInt();
        assertEquals(privates, counter.getText().toString());
    }

    private static void reconnect(ConnectivityManager manager, boolean lostFirst, View screen) {
        // Every registered callback gets the same events for a network with id 1; settle then lets
        // any reload finish.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (lostFirst) {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        settle(screen);
    }

    @Test
    public void thePagesTakeTheirActionsFromThisAppAlone() throws Exception {
        signIn();
        MainActivity activity = launch();
        Set<String> pages = new HashSet<>();
        for (MainActivity.Tab tab : MainActivity.Tab.values()) {
            activity.switchTab(tab, 0);
            settle(activity.getWindow().getDecorView());
            // Receivers are read after each tab switch; the HashSet of class names counts each
            // receiver class once, even if it stays registered across tabs.
            for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
                if (w.intentFilter.getAction(0).startsWith("newpos.starwars.")) {
                    pages.add(w.broadcastReceiver.getClass().getName());
                    // The flags must include RECEIVER_NOT_EXPORTED; the action is passed as the
                    // assertion message, so a failure names the receiver.
                    assertEquals(w.intentFilter.getAction(0), Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
                }
            }
        }
        // The tabs together must register exactly five distinct receiver classes under the prefix.
        assertEquals(5, pages.size());
    }

    @Test
    public void cancelChildHandsTheExceptionToTheHoldersHandler() {
        List<CancellationException> received = new ArrayList<>();
        // Records every exception the handler gets, in call order.
        CancelHandler handler = received::add;
        ContextHolder holder = new ContextHolder() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends Element> E get(Key<E> key) {
                return key == CancelHandler.INSTANCE ? (E) handler : null;
            }
        };
        // A holder with no handler at all, for any key.
        ContextHolder empty = new ContextHolder() {
            @Override
            public <E extends Element> E get(Key<E> key) {
                return null;
            }
        };
        CancellationException closed = new CancellationException("closed");
        CancelUtil.cancelChild(holder, closed);
        CancelUtil.cancelChildDefault(holder, closed, 0, null);
        CancelUtil.cancelChildDefault(holder, closed, 1, null);
        CancelUtil.cancelChild(empty, closed);
        // Only the calls on holder can reach the list, since empty returns no handler; the
        // expected order closed, closed, null fixes what those three calls hand over.
        assertEquals(Arrays.asList(closed, closed, null), received);
    }

    @Test
    public void attributionIsFilledAndANullComponentOrShortcutMapIsRefusedByName() {
        Map<String, String> component = Map.of("screen", "course");
        Map<String, String> shortcut = Map.of("shortcut", "search");
        Map<String, String> campaign = Map.of("campaign", "spring");
        Uri uri = Uri.parse("app://course/search");
        Attribution.AttributionData a = AttributionBuilder.createAttribution(component, shortcut, null, campaign,
                new Rect(10, 20, 130, 68), "Search", new PointF(60f, 24f), null, "s01", true, uri);
        // Width and height come from the Rect's size, not its position: 130-10=120 and 68-20=48.
        // The touch point comes from the PointF.
        assertEquals(Arrays.asList(120, 48, "Search", 60f, 24f, "s01", true, uri, component, shortcut, campaign, null),
                Arrays.asList(a.width, a.height, a.label, a.touchX, a.touchY, a.data, a.active, a.uri,
                        a.componentAttribution, a.shortcutAttribution, a.campaignAttribution, a.installAttribution));
        a = AttributionBuilder.createAttribution(component, shortcut, null, null, null, null, null, null, null, false, null);
        // With a null Rect and a null PointF, the size and touch fields are all zero.
        assertEquals(Arrays.asList(0, 0, 0f, 0f), Arrays.asList(a.width, a.height, a.touchX, a.touchY));

        for (String name : new String[]{"componentAttribution", "shortcutAttribution"}) {
            // "componentAttribution" starts with c, so the first round passes a null component map
            // and the second round passes a null shortcut map.
            boolean noComponent = name.startsWith("c");
            try {
                AttributionBuilder.createAttribution(noComponent ? null : component, noComponent ? shortcut : null,
                        null, null, null, null, null, null, null, false, null);
                // This AssertionError is not caught by the NullPointerException handler below, so
                // the test fails if no exception is thrown.
                throw new AssertionError(name + " was not refused");
            } catch (NullPointerException e) {
                // The exception message must end with the name of the refused parameter.
                assertTrue(e.getMessage(), e.getMessage().endsWith(name));
            }
        }
    }
}
