/*
 * Static helpers that tint image views and the compound drawables of text views, set a view's
 * background, and give a text view a link look. setLinkStyle builds on tintDrawables, so a link's
 * text, underline and icons all take one colour.
 */
package util;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

public final class ViewStyler {

    private ViewStyler() {
    }

    public static void tint(ImageView view, int color) {
        tint(view, ColorStateList.valueOf(color));
    }

    public static void tint(ImageView view, ColorStateList colors) {
        ImageViewCompat.setImageTintList(view, colors);
    }

    /** Tints the compound drawables (start, top, end, bottom) of the text view. */
    public static void tintDrawables(TextView view, int color) {
        // Both the relative (start/end) and the absolute (left/right) drawable sets are walked, so
        // icons set through either API get the tint.
        for (Drawable drawable : view.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other users of the same drawable resource.
                DrawableCompat.setTint(drawable.mutate(), color);
            }
        }
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) {
                DrawableCompat.setTint(drawable.mutate(), color);
            }
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Underlined text in the given colour, with its drawables tinted the same. */
    public static void setLinkStyle(TextView view, int color) {
        view.setTextColor(color);
        // ORing keeps the paint flags already set and only adds the underline.
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tintDrawables(view, color);
    }
}
