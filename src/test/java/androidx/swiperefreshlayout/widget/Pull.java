package androidx.swiperefreshlayout.widget;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Pull to refresh for tests: a real downward drag, then the end of the spinner's animation, which
 * starts the refresh; Robolectric does not draw views, so that end is delivered here.
 */
public final class Pull {

    private Pull() {
    }

    public static void refresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int y = 100; y <= 700; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 50, 700, 0));
        layout.mCircleView.onAnimationEnd();
    }
}
