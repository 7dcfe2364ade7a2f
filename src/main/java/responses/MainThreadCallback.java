package responses;

import android.os.Handler;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class MainThreadCallback implements Callback {
    public final int kind;
    public final Handler handler;
    public final Function1 callback;

    public MainThreadCallback(Handler handler, int kind, Function1 callback) {
        this.kind = kind;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        switch (this.kind) {
            case 21:
                this.handler.post(() -> this.callback.invoke(null));
                break;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 21: {
                // An unsuccessful call, an unreadable body or a body that is no JSON object all
                // give null.
                JSONObject json = null;
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        json = new JSONObject(body.string());
                    }
                } catch (Exception unused) {
                } finally {
                    response.close();
                }
                JSONObject result = json;
                this.handler.post(() -> this.callback.invoke(result));
                break;
            }
        }
    }
}
