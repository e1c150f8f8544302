package dialog;

import android.view.View;
import android.widget.Button;

/**
 * Text, colour, background and click action of one button of a ConfirmDialog or HintDialog.
 * The dialog reads them when it shows, so changes made before show() take effect.
 */
public class DialogButton {
    private String text;
    private int backgroundRes;
    private Integer textColor;
    private View.OnClickListener onClickListener;

    public DialogButton(String text) {
        this(text, 0, null);
    }

    /** backgroundRes is a drawable resource for the button, or 0 for the dialog's default. */
    public DialogButton(String text, int backgroundRes, View.OnClickListener onClickListener) {
        this.text = text;
        this.backgroundRes = backgroundRes;
        this.onClickListener = onClickListener;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** Shows this button's settings on the view; without a listener a tap runs fallback. */
    void applyTo(Button button, View.OnClickListener fallback) {
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        if (textColor != null) {
            button.setTextColor(textColor);
        }
        if (backgroundRes != 0) {
            button.setBackgroundResource(backgroundRes);
        }
        button.setOnClickListener(onClickListener != null ? onClickListener : fallback);
    }
}
