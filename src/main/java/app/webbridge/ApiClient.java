package app.webbridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts form parameters to the shop's API and hands the answer to an ApiCallback on the main
 * thread, since every caller touches views in it.
 */
public class ApiClient {
    /**
     * One client is shared by every ApiClient, so all requests use the same connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends params as an application/x-www-form-urlencoded POST. A body goes to onSuccess, a
     * transport error or an error status without a body to onFailure.
     */
    public void post(String url, Map<?, ?> params, ApiCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                // Entries with a null key or value are dropped. Others are sent as String.valueOf,
                // so numbers go as their text.
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }

        Request request;
        try {
            // OkHttp's url() throws IllegalArgumentException for a malformed or non-http(s) url.
            // That is reported to onFailure instead of thrown to the caller.
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            deliver(callback, false, e.getMessage());
            return;
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body, which frees the connection even when
                // string() throws.
                try (ResponseBody body = response.body()) {
                    String text = body != null ? body.string() : "";
                    // An error status whose body looks like JSON still goes to onSuccess, so
                    // callers can read the server's own error fields, e.g. a 500 with
                    // {"success":false}.
                    if (response.isSuccessful() || text.trim().startsWith("{")) {
                        deliver(callback, true, text);
                    } else {
                        // e.g. "HTTP 404 Not Found".
                        deliver(callback, false, "HTTP " + response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    deliver(callback, false, e.getMessage());
                }
            }
        });
    }

    private void deliver(ApiCallback callback, boolean success, String text) {
        // Even the url error above is posted, so the callback never runs before post() returns.
        // With a null activity the answer is always delivered.
        mainHandler.post(() -> {
            // A screen that is already gone gets no answer: its dialogs and views are dead.
            if (activity != null && activity.isDestroyed()) return;
            if (success) callback.onSuccess(text);
            else callback.onFailure(text);
        });
    }

    public interface ApiCallback {
        /** The response body, on the main thread. */
        void onSuccess(String response);

        /** A human-readable transport error, which may be null, on the main thread. */
        void onFailure(String message);
    }
}
