/*
 * Shows an API failure in an AlertDialog built on the spot, as soon as it is constructed. When the
 * context is null or its Activity is finishing, it only logs and shows nothing. The error body is
 * parsed with Gson into the private ErrorBody type, and its message replaces the generic text when
 * present. An optional link view carries the action's text and url as view tags and hands them to
 * the callback. Closing the dialog in any way reaches callback.onDismiss.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;

import action.ActionData;
import config.AppConfig;

/**
 * Shows an API error at once. With showServerError on a failed call, the message is the
 * "message" field of the server's JSON error body; otherwise a generic text. In mode 0 an
 * "action" in the body is offered as a link, which closes the dialog and goes to
 * callback.onAction; mode 1 shows the message only.
 */
public class ErrorDialog {

    private static final String TAG = "ErrorDialog";

    public ErrorDialog(Context context, final DialogCallback callback, boolean showServerError,
                       boolean isSuccessful, String errorBody, int mode) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            Logger.warn(TAG, "no window for the error dialog");
            return;
        }
        // The body is parsed only when server errors are wanted and the call failed; in every
        // other case body is null and the generic message is used.
        final ErrorBody body = showServerError && !isSuccessful ? parse(errorBody) : null;
        String message = body != null && !TextUtils.isEmpty(body.message)
                ? body.message : context.getString(R.string.infra_error_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.default_text_determine, null);

        TextView link = null;
        // The link is added only in mode 0 and only when the action has text. Any other mode
        // value, not just 1, shows the message alone.
        if (mode == 0 && body != null && body.action != null && !TextUtils.isEmpty(body.action.getText())) {
            link = new TextView(context);
            // A 24 dp side padding, converted to px by the screen density.
            int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
            link.setPadding(padding, 0, padding, 0);
            link.setText(body.action.getText());
            // The text and url are stored under tag_first and tag_second, the same keys
            // ActionDialog reads from the link view it is given.
            link.setTag(R.id.tag_first, body.action.getText());
            link.setTag(R.id.tag_second, body.action.getUrl());
            ViewStyler.setLinkStyle(link, Color.parseColor(AppConfig.themeColor));
            builder.setView(link);
        }

        // The dialog is created before the link's listener is set so that the lambda can capture
        // it and dismiss it.
        final AlertDialog dialog = builder.create();
        if (link != null) {
            link.setOnClickListener(v -> {
                // Dismissing here also fires the dismiss listener below, so a link click reaches
                // both onAction and onDismiss.
                dialog.dismiss();
                if (callback != null) {
                    callback.onAction(body.action, v);
                }
            });
        }
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onDismiss();
            }
        });
        dialog.show();
    }

    private static ErrorBody parse(String errorBody) {
        if (TextUtils.isEmpty(errorBody)) {
            return null;
        }
        try {
            return new Gson().fromJson(errorBody, ErrorBody.class);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "error body is not JSON: " + errorBody);
            return null;
        }
    }

    /**
     * Gson fills these fields by name from the JSON keys "message" and "action"; keys that are
     * missing leave them null.
     */
    private static class ErrorBody {
        String message;
        ActionData action;
    }
}
