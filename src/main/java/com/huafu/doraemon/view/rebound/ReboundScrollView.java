/*
 * Extends HorizontalScrollView to change how it overscrolls. overScrollBy is overridden so that
 * finger drags may go past an end by at most a fixed distance, and each movement past the end is
 * halved. Non-touch scrolling keeps the limit that the superclass passes in.
 */
package com.huafu.doraemon.view.rebound;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of the date tabs. A drag may pull the row a little past either end (with
 * resistance); on release HorizontalScrollView springs it back.
 */
public class ReboundScrollView extends HorizontalScrollView {

    /**
     * The drag overscroll limit in dp, turned into pixels once in the constructor.
     */
    private static final int MAX_OVERSCROLL_DP = 48;

    private final int maxOverScroll;

    public ReboundScrollView(Context context) {
        this(context, null);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scales dp by screen density. At density 2.0 this gives 96 pixels.
        maxOverScroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        // ALWAYS lets overScrollBy allow movement past the ends even when the row fits on screen,
        // and the mode NEVER would reduce the limit to zero.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Once the row is already past an edge, each touch delta is halved. A 20 pixel finger move
        // then shifts the row only 10 pixels, which gives the resistance.
        if (isTouchEvent && (scrollX < 0 || scrollX > scrollRangeX)) {
            deltaX /= 2;
        }
        // Touch drags use the density-based limit. For other calls, such as a fling, the
        // maxOverScrollX given by the superclass is kept.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                isTouchEvent ? maxOverScroll : maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
