/*
 * A single Runnable carries one of several MainActivity jobs, chosen by kind, so callers can post
 * it to a view or to the UI thread. Kind 0 fades out the notice view. Kind 1 gives up when no
 * tunnel has come up by the connect deadline. Kind 2 clears lockFailed, and kind 3 runs the
 * fallback chain after an attempt times out. Kinds 4 to 6 reconnect, and any other kind reports a
 * cellular network change. Every branch reads and writes MainActivity fields directly.
 */
package app.vpn;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import common.IndexedRunnable;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run. Any value outside 0 to 6 falls to the default case.
     */
    public final int kind;
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                View textView = activity.findViewById(R.id.notice);
                if (textView != null) {
                    // The fade lasts 250 ms, and IndexedRunnable kind 13 then runs with the view.
                    // If there is no notice view, this branch does nothing.
                    textView.animate().alpha(0.0f).setDuration(250L).withEndAction(new IndexedRunnable(13, textView)).start();
                }
                return;
            }
            case 1: {
                VpnController helper = activity.vpnHelper;
                // vpnHelper must be set before any tunnel branch runs. If it isn't, this throws
                // UninitializedPropertyAccessException, so the throw null below is never reached.
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                    throw null;
                }
                // An active tunnel at the deadline makes this run a no-op.
                if (!helper.isActive()) {
                    Log.i("Apex", "connect deadline: no tunnel in " + activity.connectTimeoutMs / 1000 + "s, giving up");
                    activity.connectTimedOut = true;
                    activity.failoverPending = false;
                    View view = activity.lockView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    // Cancels the pending openVpnTimeoutRunnable so it cannot fire after this
                    // give-up.
                    view.removeCallbacks(activity.openVpnTimeoutRunnable);
                    activity.failoverCount = activity.maxFailovers;
                    // reportSent is cleared just before sendReport, the same pairing the stall
                    // path uses before its report.
                    activity.reportSent = false;
                    activity.sendReport("connect_deadline", false);
                    int size = activity.tweaks.size();
                    int lastIndex = activity.lastTweakIndex;
                    // The last tweak is restored only when lastTweakIndex is a valid index into
                    // tweaks and differs from the current one. For example, with 5 tweaks, last 2
                    // and current 4, tweak 2 is reselected and triedBrands is emptied.
                    if (lastIndex >= 0 && lastIndex < size && lastIndex != activity.tweakIndex()) {
                        activity.selectTweak(activity.lastTweakIndex, false);
                        activity.triedBrands.clear();
                        activity.refreshSelection();
                    }
                    VpnController vpnController = activity.vpnHelper;
                    if (vpnController == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                        throw null;
                    }
                    // The tunnel is torn down before connectFailed shows the failure message.
                    vpnController.disconnect();
                    activity.connectFailed("Couldn't connect. Try again.");
                }
                return;
            }
            case 2: {
                // lockFailed is always cleared. The lock image and lockIcon reset only when no
                // tunnel is active.
                activity.lockFailed = false;
                VpnController helper2 = activity.vpnHelper;
                if (helper2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                    throw null;
                }
                if (!helper2.isActive()) {
                    activity.lockIcon = "rest_open";
                    ImageView lock = activity.lockView;
                    if (lock == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    lock.setImageResource(R.drawable.icon_lock_open);
                }
                return;
            }
            case 3: {
                VpnController helper3 = activity.vpnHelper;
                if (helper3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                    throw null;
                }
                if (!helper3.isActive()) {
                    activity.sendReport("connect_timeout", false);
                    // Fallback order with no tunnel: tryDecoyRoll first, then brandFailover, and
                    // failover only when both return false.
                    if (!activity.tryDecoyRoll() && !activity.brandFailover()) {
                        activity.failover();
                    }
                }
                return;
            }
            // Kinds 4, 5 and 6 behave the same and just call connect.
            case 4:
                activity.connect();
                return;
            case 5:
                activity.connect();
                return;
            case 6:
                activity.connect();
                return;
            // Kind 7, posted by NetworkAvailableCallback, lands here along with any other unlisted
            // value.
            default:
                MainActivity.onDataSimChanged(activity, "cellular up");
                return;
        }
    }

    public MainActivityTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }
}
