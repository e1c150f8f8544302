/*
 * Shows a message and binds each of three fixed button slots to the DialogButton stored under its
 * key, hiding any slot with none. Buttons and message must be set before the view is created,
 * because onViewCreated reads them once.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A message with up to three buttons, keyed "CANCEL", "OTHER" and "CONFIRM" (shown in that order,
 * left to right). A button without a click listener just closes the dialog.
 */
public class ConfirmDialog extends BaseDialogFragment {
    private String message;
    /**
     * Keyed by slot name, so adding a second button under the same key replaces the first; keys
     * other than the three slot names are never shown.
     */
    private final Map<String, DialogButton> buttons = new HashMap<>();

    public void setMessage(String message) {
        this.message = message;
    }

    public void addButton(String key, DialogButton button) {
        buttons.put(key, button);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        bindButton(view, "CANCEL", R.id.dialog_btn_cancel);
        bindButton(view, "OTHER", R.id.dialog_btn_other);
        bindButton(view, "CONFIRM", R.id.dialog_btn_confirm);
    }

    private void bindButton(View root, String key, int id) {
        Button view = root.findViewById(id);
        DialogButton button = buttons.get(key);
        if (button == null) {
            view.setVisibility(View.GONE);
        } else {
            // The fallback dismisses, so a button without its own listener closes the dialog,
            // while one with a listener stays open unless that listener closes it.
            button.applyTo(view, v -> dismiss());
        }
    }
}
