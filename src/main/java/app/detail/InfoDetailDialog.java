package app.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Detail view of one or more items: a list of "label: value" rows. A row without a value is a
 * section header. The rows travel in the arguments, so the dialog survives recreation.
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

    /** Adds one row per plain value of a bean as Gson writes it; nested values get "parent.name" labels. */
    public static void addRows(ArrayList<String[]> rows, Object bean) {
        if (bean != null) {
            addRows(rows, "", new Gson().toJsonTree(bean));
        }
    }

    private static void addRows(ArrayList<String[]> rows, String label, JsonElement element) {
        String prefix = label.isEmpty() ? "" : label + ".";
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                addRows(rows, prefix + entry.getKey(), entry.getValue());
            }
        } else if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                addRows(rows, prefix + (i + 1), element.getAsJsonArray().get(i));
            }
        } else if (element.isJsonPrimitive()) {
            rows.add(new String[]{label, element.getAsString()});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            labels = getArguments().getStringArrayList(LABELS);
            values = getArguments().getStringArrayList(VALUES);
        }
    }

    @Override
    protected void initViews() {
        hideLoading();
        RecyclerView list = getView().findViewById(R.id.ticket_record_detail_data_list);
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
                text.setText(value == null ? labels.get(position) : labels.get(position) + ": " + value);
                text.setTypeface(value == null ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }

            @Override
            public int getItemCount() {
                return labels.size();
            }
        };
    }
}
