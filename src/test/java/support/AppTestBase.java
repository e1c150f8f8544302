package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huafu.doraemon.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import stubs.BookingServiceStub;
import util.PrefsUtil;

/**
 * The host's part for tests and the start: the booking-service stand-in on a free loopback port,
 * its session stored as the signed-in state, MainActivity launched under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public abstract class AppTestBase {

    protected BookingServiceStub stub;
    protected Context context;

    @Before
    public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serve(data());
    }

    /** Points the app at a new stand-in on a free loopback port that answers from data. */
    protected void serve(JsonObject data) throws Exception {
        stub = BookingServiceStub.start(0, data);
        PrefsUtil.putString(context, "baseUrl", "http://127.0.0.1:" + stub.port() + "/");
    }

    /** The stand-in's data, stubs/data.json. */
    protected static JsonObject data() throws Exception {
        return JsonParser.parseReader(new InputStreamReader(
                BookingServiceStub.class.getResourceAsStream("data.json"), "UTF-8")).getAsJsonObject();
    }

    @After
    public void stopStub() {
        stub.stop();
        ApiClient.retrofit = null; // a client bent by Ui.intercept goes too, should the next stand-in get this port
    }

    /** Stores the first session of the stand-in's data, as sign-in would. */
    protected void signIn() throws Exception {
        JsonObject data = data();
        Map.Entry<String, JsonElement> session = data.getAsJsonObject("sessions").entrySet().iterator().next();
        PrefsUtil.putString(context, "sessionId", session.getKey());
        PrefsUtil.putString(context, "memberId", session.getValue().getAsString());
        PrefsUtil.putString(context, "brandId", data.getAsJsonObject("brand").get("id").getAsString());
    }

    protected MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity.getWindow().getDecorView());
        return activity;
    }

    /** Runs the main looper (and its clock) until the texts on screen stop changing. */
    public static void settle(View screen) {
        String last = "";
        for (int round = 0, still = 0; round < 200 && still < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String now = texts(screen).toString();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
