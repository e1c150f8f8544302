package app.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bookfastpos.actionfitness.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.huafu.doraemon.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import api.ApiClient;
import app.Ui;
import app.detail.InfoDetailDialog;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reads MainActivity's detail dialogs, bends the service's answers, pulls to refresh, cuts the network. */
final class Screens {

    private Screens() {
    }

    /** The last-added fragment of the type under fm (dialogs of one tag pile up). */
    static <T extends Fragment> T last(FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) {
            found = type.isInstance(f) ? type.cast(f) : found;
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " shown");
        }
        return found;
    }

    /** The rows of the detail dialog MainActivity showed last, titled as the user sees it. */
    static List<String> detail(MainActivity activity, String title) {
        InfoDetailDialog dialog = last(activity.getSupportFragmentManager(), InfoDetailDialog.class);
        assertEquals(title, ((TextView) dialog.requireView().findViewById(R.id.title)).getText().toString());
        return Ui.rows(dialog.requireView().findViewById(R.id.ticket_record_detail_data_list));
    }

    /** From now on the service's JSON answers to paths ending with pathEnd pass through edit first. */
    static void rewrite(String pathEnd, Consumer<JsonElement> edit) {
        ApiClient.init();
        OkHttpClient client = ((OkHttpClient) ApiClient.retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith(pathEnd)) {
                return response;
            }
            JsonElement json = JsonParser.parseString(response.body().string());
            edit.accept(json);
            return response.newBuilder().body(ResponseBody.create(MediaType.get("application/json"), json.toString())).build();
        }).build();
        ApiClient.retrofit = ApiClient.retrofit.newBuilder().callFactory(client).build();
    }

    /** Pull-to-refresh: what the layout calls when a pull is let go (Robolectric never ends its spinner animation). */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static void offline(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }
}
