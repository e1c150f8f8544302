/*
 * Dialog for choosing a start and end time: both spinners list TIMES and open on the preset
 * values, and OK compares the chosen indexes, stores the pair, calls the listener and dismisses.
 */
package picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bookfastpos.actionfitness.R;

import java.util.Arrays;
import java.util.Locale;

import dialog.BaseDialogFragment;

/**
 * Picks a time range from TIMES: a start and an end spinner and an OK button. OK with an end that
 * is not after the start shows an error and keeps the picker open.
 */
public class TimePicker extends BaseDialogFragment {

    public interface SelectionListener {
        void onTimeSelected(String start, String end);
    }

    /** Half-hour steps from 06:00 to 23:00. */
    public static final String[] TIMES = new String[35];

    static {
        for (int i = 0; i < TIMES.length; i++) {
            // Index i gives hour 6 + i/2 and minute 0 or 30: i=0 is 06:00, i=1 is 06:30, and i=34
            // is 6+17 = 23:00, so 35 entries end exactly at 23:00.
            TIMES[i] = String.format(Locale.ROOT, "%02d:%02d", 6 + i / 2, (i % 2) * 30);
        }
    }

    /**
     * The defaults span the whole list, 06:00 to 23:00.
     */
    private String startTime = TIMES[0];
    private String endTime = TIMES[TIMES.length - 1];
    private SelectionListener listener;

    /**
     * Not checked against TIMES; a value missing from the list makes the spinner fall back to the
     * first entry.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_time_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Spinner startSpinner = view.findViewById(R.id.dialog_start_time);
        Spinner endSpinner = view.findViewById(R.id.dialog_end_time);
        View errorView = view.findViewById(R.id.dialog_time_error);
        setUpSpinner(startSpinner, startTime);
        setUpSpinner(endSpinner, endTime);
        view.findViewById(R.id.dialog_btn_confirm).setOnClickListener(v -> {
            int start = startSpinner.getSelectedItemPosition();
            int end = endSpinner.getSelectedItemPosition();
            // Comparing indexes works because TIMES is in ascending order; equal times also fail,
            // so an accepted range is at least 30 minutes.
            if (end <= start) {
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            // The fields change only on a valid OK, so closing the picker any other way keeps the
            // earlier times.
            startTime = TIMES[start];
            endTime = TIMES[end];
            if (listener != null) {
                listener.onTimeSelected(startTime, endTime);
            }
            dismissDialog();
        });
    }

    private static void setUpSpinner(Spinner spinner, String time) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, TIMES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf returns -1 for an unknown or null time, and max clamps that to 0, so the spinner
        // then shows 06:00.
        spinner.setSelection(Math.max(0, Arrays.asList(TIMES).indexOf(time)));
    }
}
