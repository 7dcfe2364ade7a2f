/*
 * Sends HTTP requests through one lazily built OkHttpClient that every call shares. get enqueues a
 * GET and hands the response to a MainThreadCallback bound to the main looper, so callback is
 * reached from the UI thread. post sends a JSON body to a path under a fixed base URL. Both
 * rewrite the host through backend first and set the same User-Agent.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import handlers.ResponseHandler;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import responses.MainThreadCallback;

import org.json.JSONObject;

public abstract class ApiClient {
    /**
     * Built on the first getValue call and reused after that.
     */
    public static final Lazy httpClientProvider = LazyKt.lazy(new ProviderFactory(0));

    public static void get(String url, Function1 callback) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Created here so MainThreadCallback can post the result to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Request.Builder builder = new Request.Builder();
        builder.url(backend(url));
        builder.header("User-Agent", "ApexVPN-Android");
        Request request = builder.build();
        OkHttpClient client = (OkHttpClient) httpClientProvider.getValue();
        client.newCall(request).enqueue(new MainThreadCallback(handler, 21, callback));
    }

    /**
     * The system property apex.backend (e.g. http://127.0.0.1:8080) points every request at another
     * backend; without it the given URL stays.
     */
    public static String backend(String url) {
        String base = System.getProperty("apex.backend");
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }

    public static void post(JSONObject body, String path) {
        Intrinsics.checkNotNullParameter(body, "body");
        try {
            Request.Builder builder = new Request.Builder();
            // The path is appended as is, so it needs its own leading slash.
            builder.url(backend("https://backend.example".concat(path)));
            builder.header("User-Agent", "ApexVPN-Android");
            MediaType contentType = null;
            try {
                // If parsing fails, contentType stays null and the body is sent without a media
                // type.
                contentType = MediaType.get("application/json; charset=utf-8");
            } catch (IllegalArgumentException unused) {
            }
            String json = body.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            builder.method("POST", RequestBody.create(contentType, json));
            Request request = builder.build();
            OkHttpClient client = (OkHttpClient) httpClientProvider.getValue();
            // Any exception thrown while building or enqueuing the request is caught, so post
            // never throws to its caller.
            client.newCall(request).enqueue(new ResponseHandler(27));
        } catch (Exception unused2) {
        }
    }
}
