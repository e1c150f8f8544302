package api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import config.AppConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import util.Logger;

/**
 * Holds the Retrofit of the booking service at AppConfig.baseUrl. Every request carries the
 * signed-in session (AppConfig.sessionId) in the "sessionId" header unless the call sets one.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";

    public static Retrofit retrofit;

    private static String builtUrl;
    private static boolean loggedIn;

    /** Builds retrofit when there is none yet or AppConfig.baseUrl has changed. */
    public static synchronized void init() {
        String url = AppConfig.baseUrl;
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("AppConfig.baseUrl is not set");
        }
        if (retrofit != null && url.equals(builtUrl)) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String session = AppConfig.sessionId;
                    if (request.header("sessionId") == null && !TextUtils.isEmpty(session)) {
                        request = request.newBuilder().header("sessionId", session).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
        builtUrl = url;
        Logger.info(TAG, "init " + url);
    }

    /** Records whether the next requests are made for a signed-in member or a guest. */
    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    public static void logRequest(String tag, String apiName) {
        Logger.info(tag, "Request " + apiName + (loggedIn ? " (member)" : " (guest)"));
    }

    public static void logResponse(String tag, String dir, String apiName, String url, String httpCode, String body) {
        Logger.info(tag, dir + " " + apiName + " [" + httpCode + "] " + url + " " + body);
    }
}
