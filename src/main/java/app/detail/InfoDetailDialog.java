/*
 * Shows rows of label and value given to create, which splits them into two parallel string lists
 * kept in the arguments with a starting scroll position. onCreate reads the lists back,
 * createAdapter renders one TextView per row from them, and initViews sets up the list and scrolls
 * it. The rows are fixed at creation, so initViews hides the loading indicator at once.
 */
package app.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;

import java.util.ArrayList;

/**
 * Detail view of one or more items: a list of "label: value" rows. A row without a value is a
 * section header; one with an empty value shows its label alone. The rows travel in the arguments, so the dialog survives recreation.
 */
public class InfoDetailDialog extends DetailDialogFragment {
    private static final String LABELS = "labels";
    private static final String VALUES = "values";
    private static final String SCROLL = "scroll";

    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();

    public static InfoDetailDialog create(String title, ArrayList<String[]> rows, int scrollPosition) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Each row needs at least two entries: index 0 is the label and index 1 the value, which
        // may be null to mark a header.
        for (String[] row : rows) {
            labels.add(row[0]);
            values.add(row[1]);
        }
        Bundle args = new Bundle();
        args.putStringArrayList(LABELS, labels);
        args.putStringArrayList(VALUES, values);
        args.putInt(SCROLL, scrollPosition);
        InfoDetailDialog dialog = new InfoDetailDialog();
        dialog.setArguments(args);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments both lists stay empty and the dialog shows no rows.
            labels = getArguments().getStringArrayList(LABELS);
            values = getArguments().getStringArrayList(VALUES);
        }
    }

    @Override
    protected void initViews() {
        hideLoading();
        RecyclerView list = getView().findViewById(R.id.ticket_record_detail_data_list);
        // A layout manager that is already set is kept; a LinearLayoutManager is added only when
        // none is.
        if (list.getLayoutManager() == null) {
            list.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        list.scrollToPosition(getArguments() == null ? 0 : getArguments().getInt(SCROLL));
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView text = new TextView(parent.getContext());
                // This gives 12dp on the sides and 6dp above and below; at a density of 2.0 that
                // is 24px and 12px.
                int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
                text.setPadding(pad, pad / 2, pad, pad / 2);
                text.setTextColor(parent.getResources().getColor(R.color.color_textView_content));
                text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(text) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView text = (TextView) holder.itemView;
                String value = values.get(position);
                // TextUtils.isEmpty is true for both null and "", so headers and empty-valued rows
                // show only the label; a value "5" under the label "Count" shows "Count: 5".
                text.setText(TextUtils.isEmpty(value) ? labels.get(position) : labels.get(position) + ": " + value);
                // Only a null value makes a row bold, which is what tells a header from an
                // empty-valued row.
                text.setTypeface(value == null ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }

            @Override
            public int getItemCount() {
                // create fills both lists together, so values has one entry per label.
                return labels.size();
            }
        };
    }
}
