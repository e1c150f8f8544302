package app;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import picker.FilterPicker;

/** Finds fragments, taps picker items, reads list rows, and asks the stand-in what it holds. */
public final class Ui {

    private Ui() {
    }

    /** The first fragment of the type under fm, children included. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item at position of the picker showing under fm. */
    public static void pick(FragmentManager fm, int position) {
        ListView list = find(fm, FilterPicker.class).requireView().findViewById(R.id.dialog_picker_list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Each row of the list, bound afresh, as its shown texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(String.join(" | ", texts(row(list, i), false)));
        }
        return rows;
    }

    /** The view of row i of the list, bound afresh. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The shown texts under view; only the bold ones when boldOnly. */
    public static List<String> texts(View view, boolean boldOnly) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, boldOnly);
        return texts;
    }

    private static void collect(View view, List<String> found, boolean boldOnly) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 && (!boldOnly || text.getTypeface() != null
                    && (text.getTypeface().getStyle() & Typeface.BOLD) != 0)) {
                found.add(text.getText().toString().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found, boldOnly);
            }
        }
    }

    /** The stand-in's JSON answer to a GET of path, with the signed-in session. */
    public static JsonElement get(int port, String path) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + port + "/" + path);
        if (AppConfig.sessionId != null) {
            request.header("sessionId", AppConfig.sessionId);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string());
        }
    }
}
