package app.vpn;

import android.telephony.TelephonyCallback;

import com.pelrovik.vpn.MainActivity;

/**
 * TelephonyCallback form of the data-subscription listener. It passes the new subscription id to
 * onDataSimChanged.
 */
public final class DataSubscriptionCallback extends TelephonyCallback implements TelephonyCallback.ActiveDataSubscriptionIdListener {
    public final MainActivity activity;

    public final void onActiveDataSubscriptionIdChanged(int subId) {
        MainActivity.onDataSimChanged(this.activity, "active data sub " + subId);
    }

    public DataSubscriptionCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
