package support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.huafu.doraemon.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import api.ApiClient;
import app.detail.InfoDetailDialog;
import config.AppConfig;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import picker.FilterPicker;

/**
 * Finds fragments, taps picker items, reads list rows and MainActivity's detail dialogs, asks the
 * stand-in what it holds, bends its answers and cuts the network.
 */
public final class Ui {

    private Ui() {
    }

    /** The last-added fragment of the type under fm, children included (dialogs of one tag pile up), or null. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            T inner = type.isInstance(f) ? type.cast(f) : f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            found = inner != null ? inner : found;
        }
        return found;
    }

    /** Taps the item at position of the picker showing under fm. */
    public static void pick(FragmentManager fm, int position) {
        ListView list = find(fm, FilterPicker.class).requireView().findViewById(R.id.dialog_picker_list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Each row of the list, bound afresh, as its shown texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        ViewGroup screen = (ViewGroup) list.getRootView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            screen.addView(row); // for a moment on screen, where AppTestBase.texts reads it
            rows.add(String.join(" | ", AppTestBase.texts(row)));
            screen.removeView(row);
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

    /** The rows of the detail dialog MainActivity showed last, titled as the user sees it. */
    public static List<String> detail(MainActivity activity, String title) {
        View dialog = find(activity.getSupportFragmentManager(), InfoDetailDialog.class).requireView();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        return rows(dialog.findViewById(R.id.ticket_record_detail_data_list));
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

    /** From now on the app's requests pass through interceptor (until AppTestBase drops the client). */
    public static void intercept(Interceptor interceptor) {
        ApiClient.init();
        OkHttpClient client = ((OkHttpClient) ApiClient.retrofit.callFactory()).newBuilder().addInterceptor(interceptor).build();
        ApiClient.retrofit = ApiClient.retrofit.newBuilder().callFactory(client).build();
    }

    /** From now on the service's JSON answers to paths ending with pathEnd pass through edit first. */
    public static void rewrite(String pathEnd, Consumer<JsonElement> edit) {
        intercept(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith(pathEnd)) {
                return response;
            }
            JsonElement json = JsonParser.parseString(response.body().string());
            edit.accept(json);
            return response.newBuilder().body(ResponseBody.create(MediaType.get("application/json"), json.toString())).build();
        });
    }

    /** Cuts the network; returns the connection it had, to give back. */
    public static NetworkInfo offline(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        return online;
    }
}
