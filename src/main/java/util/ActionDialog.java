package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bookfastpos.actionfitness.R;

import action.ActionData;

/**
 * Shows the action of an error dialog: its text, and a button that opens its link. text and url
 * are the tags R.id.tag_first and R.id.tag_second of the link view; the ActionData fills in
 * whichever is missing.
 */
public class ActionDialog {

    private static final String TAG = "ActionDialog";

    public ActionDialog(final Context context, ActionData data, Object text, Object url) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            Logger.warn(TAG, "no window for the action dialog");
            return;
        }
        String label = text != null ? text.toString() : (data != null ? data.getText() : null);
        final String link = url != null ? url.toString() : (data != null ? data.getUrl() : null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(label);
        if (TextUtils.isEmpty(link)) {
            builder.setPositiveButton(R.string.default_text_determine, null);
        } else {
            builder.setPositiveButton(R.string.infra_action_open, (d, which) -> open(context, link))
                    .setNegativeButton(R.string.default_text_cancel, null);
        }
        builder.show();
    }

    private static void open(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "nothing opens " + link);
        }
    }
}
