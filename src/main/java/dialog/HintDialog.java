/*
 * Extends the confirm dialog's view setup: after the parent binds the message and buttons, it
 * fills and toggles the title, shows or hides the icon and sets the message gravity.
 */
package dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

/**
 * A ConfirmDialog with an optional title, an icon and a chosen message gravity.
 * Icon type 0 shows the information icon; any other type shows no icon.
 */
public class HintDialog extends ConfirmDialog {
    private boolean titleVisible;
    private String title;
    /**
     * Starts at -1, so no icon shows until setIconType(0) is called.
     */
    private int iconType = -1;
    /**
     * Defaults to centred message text and is applied to the same message view the parent has
     * already filled.
     */
    private int messageGravity = Gravity.CENTER;

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The parent call must come first: it sets the message text and buttons, and the gravity
        // below then changes that same view.
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.dialog_title);
        titleView.setText(title);
        titleView.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
        ImageView iconView = view.findViewById(R.id.dialog_icon);
        iconView.setVisibility(iconType == 0 ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.dialog_message)).setGravity(messageGravity);
    }
}
