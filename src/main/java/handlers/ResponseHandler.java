/*
 * OkHttp callback whose kind picks the handling; only kind 27 acts, logging failures and closing
 * responses. Both methods run on an OkHttp background thread, not the main thread.
 */
package handlers;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ResponseHandler implements Callback {
    public final int kind;

    public ResponseHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        switch (this.kind) {
            case 27:
                Log.i("Apex", "report failed: " + e);
                break;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 27:
                // Fire-and-forget: the answer is not read.
                response.close();
                break;
        }
    }
}
