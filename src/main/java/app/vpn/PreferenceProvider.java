/*
 * A Kotlin Function0 supplies a value to LoginActivity or MainActivity, chosen by kind and built
 * each time invoke runs. Kind 0 and the default kind return the "apex" preferences. Kind 1 returns
 * a user and credential pair. Kind 2 returns a profile that ServerPicker.buildProfile builds from
 * the current tweaks, servers and bugServer.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrovik.boltnetvpn.Encryption;
import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.MainActivity;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PreferenceProvider implements Function0 {
    public final int kind;
    /**
     * Cast to MainActivity for kinds 0 to 2 and to LoginActivity for the default kind. The wrong
     * activity throws ClassCastException.
     */
    public final AppCompatActivity source;

    @Override
    public final Object invoke() {
        AppCompatActivity source = this.source;
        switch (this.kind) {
            case 0: {
                Context context = (MainActivity) source;
                // Kind 0 and the default kind open the same "apex"
                // file, so both activities share one store.
                SharedPreferences sharedPreferences = context.getSharedPreferences("apex", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                return sharedPreferences;
            }
            case 1: {
                MainActivity activity = (MainActivity) source;
                String androidId;
                // The second element is md5 of the password, a colon, then the device's
                // android_id. When the id is null nothing follows the colon, which gives "<md5>:".
                return new Pair(activity.user(),
                        Encryption.md5(activity.password()) + ":"
                        + ((androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id")) == null
                        ? "" : androidId));
            }
            case 2: {
                MainActivity activity = (MainActivity) source;
                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // vpnHelper must be initialised, because its bugServer goes into the profile.
                VpnController helper = activity.vpnHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                    throw null;
                }
                // buildProfile receives the application context, not the activity.
                return ServerPicker.buildProfile(applicationContext, activity.tweaks, activity.servers, helper.bugServer);
            }
            default: {
                Context context = (LoginActivity) source;
                Intrinsics.checkNotNullParameter(context, "ctx");
                SharedPreferences sharedPreferences = context.getSharedPreferences("apex", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                return sharedPreferences;
            }
        }
    }

    public PreferenceProvider(AppCompatActivity source, int kind) {
        this.kind = kind;
        this.source = source;
    }
}
