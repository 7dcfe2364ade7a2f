/*
 * Callback for two update responses in MainActivity, with the kind picked by constructor. Kind 0
 * takes a sync response, stores its tweak and server blocks in preferences, then tells callback
 * whether either block changed. Kind 1 reads a version response and tells an ActionCallback
 * whether a newer build exists.
 */
package app.vpn;

import android.content.SharedPreferences;

import androidx.emoji2.text.AppHelpers;

import callbacks.ActionCallback;
import com.pelrovik.vpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class UpdateCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final Function1 callback;
    public UpdateCallback(MainActivity mainActivity, ActionCallback actionCallback) {
        this.kind = 1;
        this.activity = mainActivity;
        this.callback = actionCallback;
    }
    public UpdateCallback(MainActivity mainActivity, Function1 function) {
        this.kind = 0;
        this.callback = function;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                JSONObject json = (JSONObject) obj;
                // A null response reports false without touching preferences.
                if (json == null) {
                    this.callback.invoke(Boolean.FALSE);
                } else {
                    boolean changed = false;
                    try {
                        // If "response", "tweaks" or "servers" is missing, the JSON call throws
                        // and the rest is skipped. A tweak change stored before that point still
                        // leaves changed true.
                        JSONObject response = json.getJSONObject("response");
                        SharedPreferences preferences = AppHelpers.prefs(this.activity);
                        JSONObject tweaks = response.getJSONObject("tweaks");
                        Intrinsics.checkNotNullExpressionValue(tweaks, "getJSONObject(...)");
                        changed = AppHelpers.storeBlock(preferences, tweaks, "tweak_version", "tweak_blob");
                        JSONObject servers = response.getJSONObject("servers");
                        Intrinsics.checkNotNullExpressionValue(servers, "getJSONObject(...)");
                        // The non-short-circuit |= makes the server block get stored even when
                        // tweaks did not change, and a change to either block reports true.
                        changed |= AppHelpers.storeBlock(preferences, servers, "server_version", "server_blob");
                    } catch (Exception unused) {
                    }
                    this.callback.invoke(Boolean.valueOf(changed));
                }
                return Unit.INSTANCE;
            }
            default: {
                JSONObject json = (JSONObject) obj;
                // Nothing is reported once the activity is finishing. A newer build means
                // versionCode above 206, and a null response or missing versionCode (read as 0)
                // gives false; for example, 207 gives true and 206 gives false.
                if (!this.activity.isFinishing()) {
                    ((ActionCallback) this.callback).invoke(Boolean.valueOf(json != null && json.optInt("versionCode", 0) > 206));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
