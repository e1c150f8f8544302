/*
 * Runs a Retrofit call asynchronously and sorts its outcome into one of three callbacks, logging
 * each response through ApiClient.logResponse. onComplete runs after whichever callback fired,
 * from a finally block, so it still runs when that callback throws. executeNoResult reuses execute
 * for calls whose body the caller ignores.
 */
package api;

import com.google.gson.Gson;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs a call of the booking service and hands the outcome to lambdas on the main thread:
 * onSuccess for 2xx, onFailure for other codes (with the error body and the response's
 * isSuccessful, as ErrorDialog takes them), onError when the request could not be made, then
 * onComplete.
 */
public class ApiRequest {

    private static final String TAG = "ApiRequest";

    public interface OnSuccess<T> {
        void onSuccess(T body);
    }

    public interface OnFailure {
        void onFailure(int code, String errorBody, boolean isSuccessful);
    }

    public interface OnError {
        void onError(Exception e);
    }

    public interface OnComplete {
        void onComplete();
    }

    /**
     * Callbacks run on the executor of the Retrofit that made the call; for calls from
     * ApiClient.retrofit that is the main thread. A null lambda fails only when its path is taken.
     */
    public static <T> void execute(String apiName, Call<T> call, OnSuccess<T> onSuccess, OnFailure onFailure,
                                   OnError onError, OnComplete onComplete) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                String url = response.raw().request().url().toString();
                int code = response.code();
                try {
                    if (response.isSuccessful()) {
                        // The body is serialised with Gson again only for the log line; a null
                        // body logs as "null".
                        ApiClient.logResponse(TAG, "Response", apiName, url, String.valueOf(code),
                                new Gson().toJson(response.body()));
                        onSuccess.onSuccess(response.body());
                    } else {
                        // An absent or unreadable error body becomes an empty string, so onFailure
                        // never receives null.
                        String errorBody = "";
                        if (response.errorBody() != null) {
                            try {
                                errorBody = response.errorBody().string();
                            } catch (IOException e) {
                                errorBody = "";
                            }
                        }
                        ApiClient.logResponse(TAG, "Response", apiName, url, String.valueOf(code), errorBody);
                        onFailure.onFailure(code, errorBody, response.isSuccessful());
                    }
                } finally {
                    onComplete.onComplete();
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                ApiClient.logResponse(TAG, "Response", apiName, "", "", t.getMessage());
                try {
                    // Throwables that are not Exceptions, such as Errors, are wrapped so OnError
                    // keeps a single Exception parameter.
                    onError.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                } finally {
                    onComplete.onComplete();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void executeNoResult(String apiName, Call<?> call, Runnable onSuccess, OnFailure onFailure,
                                       OnError onError, OnComplete onComplete) {
        // The cast only lets the untyped call reach execute; the success lambda drops the body and
        // runs onSuccess.
        execute(apiName, (Call<Object>) call, body -> onSuccess.run(), onFailure, onError, onComplete);
    }
}
