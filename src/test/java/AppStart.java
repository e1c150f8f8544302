/*
 * Boots the app under Robolectric with native graphics against the test server and signs in
 * through AppTestBase. For each main tab, it renders the window to a PNG under target/ and prints
 * the texts shown. It then runs the app.cancel and app.attribution calls and prints what they
 * produce.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.huafu.doraemon.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.CancellationException;

import app.attribution.AttributionBuilder;
import app.cancel.CancelHandler;
import app.cancel.CancelUtil;
import context.ContextHolder;
import model.Attribution;
import support.AppTestBase;

/**
 * Starts the program: the booking-service stand-in on a free loopback port, its session signed
 * in, MainActivity under Robolectric; writes target/screen-TAB.png of each main tab and prints
 * the texts shown. Then runs the README's example of app.cancel and app.attribution.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        signIn();
        MainActivity activity = launch();
        for (MainActivity.Tab tab : MainActivity.Tab.values()) {
            // The second argument, 0, picks each tab's first inner page.
            activity.switchTab(tab, 0);
            View screen = activity.getWindow().getDecorView();
            // settle runs before the size is read and the view is drawn, because the bitmap takes
            // the decor view's current width and height.
            settle(screen);
            String file = "target/screen-" + tab.name().toLowerCase() + ".png";
            // NATIVE graphics mode is what makes draw() write real pixels into this ARGB_8888
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(tab + " -> " + file + "\n  " + String.join(" | ", texts(screen)));
        }
        libraryExample();
    }

    /** The README example: the library calls of app.cancel and app.attribution. */
    private static void libraryExample() {
        // The holder returns this handler only for the CancelHandler.INSTANCE key, so
        // cancelChild's exception reaches the handler and its message is printed.
        CancelHandler handler = e -> System.out.println("CancelHandler.onCancel(" + e.getMessage() + ")");
        ContextHolder holder = new ContextHolder() {
            @SuppressWarnings("unchecked")
            @Override
            public <E extends Element> E get(Key<E> key) {
                return key == CancelHandler.INSTANCE ? (E) handler : null;
            }
        };
        CancelUtil.cancelChild(holder, new CancellationException("booking screen closed"));

        // The Rect is 120 by 48, so the output reads 120x48; the PointF gives a touch point of
        // 60,24.
        Attribution.AttributionData a = AttributionBuilder.createAttribution(
                Map.of("screen", "course"), Map.of("shortcut", "search"), null, Map.of("campaign", "spring"),
                new Rect(0, 0, 120, 48), "Search", new PointF(60f, 24f), null, "s01", true, Uri.parse("app://course/search"));
        System.out.println("AttributionData: " + a.width + "x" + a.height + " label=" + a.label + " touch=" + a.touchX + "," + a.touchY
                + " data=" + a.data + " active=" + a.active + " uri=" + a.uri + " component=" + a.componentAttribution
                + " shortcut=" + a.shortcutAttribution + " campaign=" + a.campaignAttribution);
    }
}
