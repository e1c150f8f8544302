package dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. When it starts, the window takes getWidthRatio() / getHeightRatio()
 * of the screen (a ratio of 0 or less wraps the content), or the whole screen when isFullScreen();
 * the screen behind is dimmed when shouldShowDim(). With an anchor view the dialog opens just
 * below that view.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private View anchorView;

    public double getWidthRatio() {
        return 0.85;
    }

    public double getHeightRatio() {
        return 0;
    }

    public boolean shouldShowDim() {
        return true;
    }

    public boolean isFullScreen() {
        return false;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /** Closes the dialog if it is showing; safe to call from late callbacks. */
    public void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        dialog.setCancelable(isCancelable());
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        if (isFullScreen()) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            window.setLayout(size(metrics.widthPixels, getWidthRatio()), size(metrics.heightPixels, getHeightRatio()));
            if (anchorView != null) {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = location[1] + anchorView.getHeight();
                window.setAttributes(params);
            }
        }
        if (shouldShowDim()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private static int size(int screen, double ratio) {
        return ratio > 0 ? (int) (screen * ratio) : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
