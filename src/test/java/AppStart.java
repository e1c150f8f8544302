import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import app.attribution.AttributionBuilder;
import app.cancel.CancelHandler;
import app.cancel.CancelUtil;
import context.ContextHolder;
import model.Attribution;
import stubs.BookingServiceStub;
import util.PrefsUtil;

/**
 * Starts the program: the booking-service stand-in on a free loopback port, its session signed
 * in, MainActivity under Robolectric; writes target/screen-TAB.png of each main tab and prints
 * the texts shown. Then runs the README's example of app.cancel and app.attribution.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BookingServiceStub stub = BookingServiceStub.start(0);
        try {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(
                    BookingServiceStub.class.getResourceAsStream("data.json"), "UTF-8")).getAsJsonObject();
            Map.Entry<String, com.google.gson.JsonElement> session = data.getAsJsonObject("sessions").entrySet().iterator().next();
            Context context = RuntimeEnvironment.getApplication();
            PrefsUtil.putString(context, "baseUrl", "http://127.0.0.1:" + stub.port() + "/");
            PrefsUtil.putString(context, "sessionId", session.getKey());
            PrefsUtil.putString(context, "memberId", session.getValue().getAsString());
            PrefsUtil.putString(context, "brandId", data.getAsJsonObject("brand").get("id").getAsString());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (MainActivity.Tab tab : MainActivity.Tab.values()) {
                activity.switchTab(tab, 0);
                View screen = activity.getWindow().getDecorView();
                settle(screen);
                String file = "target/screen-" + tab.name().toLowerCase() + ".png";
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(tab + " -> " + file + "\n  " + String.join(" | ", texts(screen, new ArrayList<>())));
            }
        } finally {
            stub.stop();
        }
        libraryExample();
    }

    /** Runs the main looper (and its clock) until the texts on screen stop changing. */
    private static void settle(View screen) throws InterruptedException {
        String last = "";
        for (int round = 0, still = 0; round < 200 && still < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = texts(screen, new ArrayList<>()).toString();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The README example: the library calls of app.cancel and app.attribution. */
    private static void libraryExample() {
        CancelHandler handler = e -> System.out.println("CancelHandler.onCancel(" + e.getMessage() + ")");
        ContextHolder holder = new ContextHolder() {
            @SuppressWarnings("unchecked")
            @Override
            public <E extends ElementKey> E get(KeyFactory<E> key) {
                return key == CancelHandler.INSTANCE ? (E) handler : null;
            }
        };
        CancelUtil.cancelChild(holder, new CancellationException("booking screen closed"));

        Attribution.AttributionData a = AttributionBuilder.createAttribution(
                Map.of("screen", "course"), Map.of("shortcut", "search"), null, Map.of("campaign", "spring"),
                new Rect(0, 0, 120, 48), "Search", new PointF(60f, 24f), null, "s01", true, Uri.parse("app://course/search"));
        System.out.println("AttributionData: " + a.width + "x" + a.height + " label=" + a.label + " touch=" + a.touchX + "," + a.touchY
                + " data=" + a.data + " active=" + a.active + " uri=" + a.uri + " component=" + a.componentAttribution
                + " shortcut=" + a.shortcutAttribution + " campaign=" + a.campaignAttribution);
    }
}
