/*
 * Builds colour state lists and state-list drawables from plain colour ints, for text and for
 * button backgrounds. roundRect, strokeRect and createRadioSelector all draw their rectangles
 * through the private shape helper. roundRect and strokeRect take radius and stroke in pixels,
 * while createRadioSelector converts dp to pixels first. Every state list ends with an empty state
 * set, which catches any state not matched earlier.
 */
package util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Colours for the disabled, pressed, selected and focused states, then the normal colour.
     * A 0 for pressed, selected or focused leaves that state out.
     */
    public static ColorStateList createStateColors(int disabled, int pressed, int selected, int focused, int normal) {
        List<int[]> states = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Disabled goes first because a ColorStateList uses the first entry that matches. A
        // disabled view that is also pressed or selected therefore still gets the disabled colour.
        states.add(new int[]{-android.R.attr.state_enabled});
        colors.add(disabled);
        int[] stateIds = {android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_focused};
        int[] stateColors = {pressed, selected, focused};
        for (int i = 0; i < stateIds.length; i++) {
            // 0 is fully transparent black, so a caller cannot ask for a transparent pressed,
            // selected or focused colour; that value means the state is left out.
            if (stateColors[i] != 0) {
                states.add(new int[]{stateIds[i]});
                colors.add(stateColors[i]);
            }
        }
        // The empty set matches every state, so it must come last. For example,
        // createStateColors(gray, 0, blue, 0, gray) gives the states [not enabled, selected, any]
        // with the colours [gray, blue, gray].
        states.add(new int[]{});
        colors.add(normal);
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        return new ColorStateList(states.toArray(new int[0][]), colorArray);
    }

    /** Rounded rectangle (radius in px) filled with enabledColor, or disabledColor when disabled. */
    public static Drawable roundRect(int radius, int enabledColor, int disabledColor) {
        StateListDrawable drawable = new StateListDrawable();
        // Same first-match rule: the disabled entry has to come before the catch-all entry, or it
        // would never be chosen.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, shape(radius, 0, 0, disabledColor));
        drawable.addState(new int[]{}, shape(radius, 0, 0, enabledColor));
        return drawable;
    }

    /**
     * Radius and stroke width are in pixels here, and no state list is used, so the drawable looks
     * the same in every state.
     */
    public static Drawable strokeRect(int radius, int strokeWidth, int strokeColor, int fillColor) {
        return shape(radius, strokeWidth, strokeColor, fillColor);
    }

    /**
     * Background of a radio button: checkedColor when checked, normalColor otherwise, both with
     * a stroke of checkedColor. Radius and stroke width are in dp.
     */
    public static Drawable createRadioSelector(Context context, int radius, int strokeWidth, int checkedColor, int normalColor) {
        float density = context.getResources().getDisplayMetrics().density;
        // dp to px by the screen density, rounded; for example, 4 dp at density 2.0 gives 8 px.
        int radiusPx = Math.round(radius * density);
        int strokePx = Math.round(strokeWidth * density);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, shape(radiusPx, strokePx, checkedColor, checkedColor));
        drawable.addState(new int[]{}, shape(radiusPx, strokePx, checkedColor, normalColor));
        return drawable;
    }

    private static GradientDrawable shape(int radius, int strokeWidth, int strokeColor, int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(fillColor);
        // With a width of 0 or less, no stroke is drawn and strokeColor is ignored; roundRect
        // relies on this to get a plain fill.
        if (strokeWidth > 0) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        return shape;
    }
}
