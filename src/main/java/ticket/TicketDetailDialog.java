/*
 * Dialog fragment that shows the details of one ticket from values given through its setters. The
 * setters only store fields. onViewCreated reads those fields once to fill and show or hide the
 * rows, so the setters must run before the view is built, and later calls do not change a dialog
 * already on screen. Remaining days and the time rows are hidden depending on their values, and
 * the close button dismisses the dialog.
 */
package ticket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

import dialog.BaseDialogFragment;

/**
 * Shows one ticket: title, content, status and remaining days, and for a time-limited ticket its
 * current period and its other periods. A negative remaining-days value is not shown.
 */
public class TicketDetailDialog extends BaseDialogFragment {
    private String title;
    private int status;
    private String content;
    /**
     * A default of -1 keeps the remaining-days row hidden unless setRemainingDays is given a value
     * of 0 or more.
     */
    private int remainingDays = -1;
    private boolean timeLimited;
    private String currentTime;
    private String otherTimes;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRemainingDays(int remainingDays) {
        this.remainingDays = remainingDays;
    }

    /**
     * The three time values are set together because both time rows depend on timeLimited.
     */
    public void setTimeInfo(boolean timeLimited, String currentTime, String otherTimes) {
        this.timeLimited = timeLimited;
        this.currentTime = currentTime;
        this.otherTimes = otherTimes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ticket_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        view.findViewById(R.id.dialog_close).setOnClickListener(v -> dismiss());
        ((TextView) view.findViewById(R.id.dialog_content)).setText(content);
        ((TextView) view.findViewById(R.id.dialog_status)).setText(getString(R.string.dialog_ticket_status, status));
        TextView daysView = view.findViewById(R.id.dialog_remaining_days);
        // The text is set even when the value is negative; the next line then hides the row, so a
        // value such as -1 is never seen.
        daysView.setText(getString(R.string.dialog_ticket_remaining_days, remainingDays));
        daysView.setVisibility(remainingDays >= 0 ? View.VISIBLE : View.GONE);
        // The whole time block follows timeLimited only, so the current-time text shows whenever
        // timeLimited is true, even if it is null.
        view.findViewById(R.id.dialog_time_layout).setVisibility(timeLimited ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.dialog_current_time)).setText(currentTime);
        TextView otherView = view.findViewById(R.id.dialog_other_times);
        otherView.setText(otherTimes);
        // The other-times row needs both conditions. For example, timeLimited true with otherTimes
        // "" gives hasOther false, so its label and text are gone while the current time stays.
        boolean hasOther = timeLimited && !TextUtils.isEmpty(otherTimes);
        otherView.setVisibility(hasOther ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.dialog_other_times_label).setVisibility(hasOther ? View.VISIBLE : View.GONE);
    }
}
