/*
 * Reports each subscription list change to MainActivity.onDataSimChanged with the reason
 * "subscriptions", the same entry point the other data-SIM listeners use.
 */
package app.vpn;

import android.telephony.SubscriptionManager;

import com.pelrovik.vpn.MainActivity;

public final class SubscriptionsChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {
    public final MainActivity activity;

    @Override
    public final void onSubscriptionsChanged() {
        MainActivity.onDataSimChanged(this.activity, "subscriptions");
    }

    public SubscriptionsChangedListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
