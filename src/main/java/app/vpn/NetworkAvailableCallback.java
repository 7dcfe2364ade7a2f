package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;

import com.pelrovik.vpn.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // onAvailable runs off the UI thread, so the work is posted there. Kind 7 falls to the
        // default case, onDataSimChanged.
        this.activity.runOnUiThread(new MainActivityTask(this.activity, 7));
    }

    public NetworkAvailableCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
