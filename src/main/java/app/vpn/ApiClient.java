package app.vpn;

import android.os.Handler;
import android.os.Looper;

import base.LazyValue;
import bodies.RequestBodies;
import fn.UnaryFunction;
import handlers.ResponseHandler;
import http.ContentType;
import http.HttpClient;
import http.HttpRequest;
import httpcall.HttpCall;
import lang.Checks;
import responses.MainThreadCallback;
import support.RequestBuilder;

import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class ApiClient {
    public static final LazyValue httpClientProvider = new LazyValue(new ProviderFactory(0));

    /**
     * The response callback is posted through a main-looper handler, so it runs on the UI thread.
     * Every call shares one lazily built client.
     */
    public static void get(String url, UnaryFunction callback) {
        Checks.checkNotNullParameter(url, "url");
        Handler handler = new Handler(Looper.getMainLooper());
        RequestBuilder builder = new RequestBuilder();
        builder.url(url);
        builder.header("User-Agent", "ApexVPN-Android");
        HttpRequest request = builder.build();
        HttpClient client = (HttpClient) httpClientProvider.getValue();
        new HttpCall(client, request).enqueue(new MainThreadCallback(handler, 21, callback));
    }

    /**
     * Fire-and-forget: the response goes to a fixed handler, and any exception while building or
     * enqueuing is swallowed.
     */
    public static void post(JSONObject body, String path) {
        Checks.checkNotNullParameter(body, "body");
        try {
            RequestBuilder builder = new RequestBuilder();
            // path is appended as given, so it must start with "/".
            builder.url("https://backend.example".concat(path));
            builder.header("User-Agent", "ApexVPN-Android");
            Pattern pattern = ContentType.typePattern;
            ContentType contentType = null;
            try {
                // If the media type fails to parse, the body is sent with a null content type.
                contentType = RequestBodies.mediaType("application/json; charset=utf-8");
            } catch (IllegalArgumentException unused) {
            }
            String json = body.toString();
            Checks.checkNotNullExpressionValue(json, "toString(...)");
            builder.method("POST", RequestBodies.create(contentType, json));
            HttpRequest request = builder.build();
            HttpClient client = (HttpClient) httpClientProvider.getValue();
            new HttpCall(client, request).enqueue(new ResponseHandler(27));
        } catch (Exception unused2) {
        }
    }
}
