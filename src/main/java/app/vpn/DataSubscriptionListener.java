/*
 * Forwards each active data subscription change to onDataSimChanged. The new id goes at the end of
 * the reason, so subscription 2 gives "active data sub 2".
 */
package app.vpn;

import android.telephony.PhoneStateListener;

import com.pelrovik.vpn.MainActivity;

/**
 * PhoneStateListener counterpart of DataSubscriptionCallback. It sends the same message to
 * onDataSimChanged.
 */
public final class DataSubscriptionListener extends PhoneStateListener {
    public final MainActivity activity;

    @Override
    public final void onActiveDataSubscriptionIdChanged(int subId) {
        MainActivity.onDataSimChanged(this.activity, "active data sub " + subId);
    }

    public DataSubscriptionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
