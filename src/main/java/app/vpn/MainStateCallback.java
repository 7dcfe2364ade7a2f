/*
 * A Kotlin Function1 bundles several MainActivity callbacks, chosen by kind, and every branch
 * returns Unit.INSTANCE. Kinds 0, 2 and 4 take a Boolean flag and reload the lists only when it is
 * true. Kinds 1 and 3 take a string cc that filters the server or tweak list and refresh that
 * list's adapter. The default kind takes an OpenVPNService.EventMsg and advances the connection.
 * On connect it resets the failover bookkeeping, on auth failure it ends the attempt, on a
 * transport error it starts the fallback chain, and any other event only updates the UI.
 */
package app.vpn;

import android.view.View;

import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import net.openvpn.openvpn.OpenVPNService;

public final class MainStateCallback implements Function1 {
    /**
     * Selects the branch in invoke. The argument type invoke expects depends on this value.
     */
    public final int kind;
    public final MainActivity activity;

    @Override
    public final Object invoke(Object obj) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // Passing null unboxes to a NullPointerException, and passing a non-Boolean throws
                // ClassCastException.
                boolean changed = (Boolean) obj;
                if (changed) {
                    // loadLists runs first so autoSelectTweak and refreshSelection work on the
                    // freshly loaded lists, and probing starts last.
                    activity.loadLists();
                    activity.autoSelectTweak();
                    activity.refreshSelection();
                    activity.probeServers();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                String cc = (String) obj;
                // A null cc throws here, before serverFilter is touched.
                Intrinsics.checkNotNullParameter(cc, "cc");
                activity.serverFilter = cc;
                activity.filterServers();
                app.list.RecyclerAdapter adapter = activity.serverAdapter;
                // The adapter may not exist yet. In that case only the filtered list changes.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                // Unlike kinds 0 and 4, this branch skips autoSelectTweak and probeServers.
                boolean changed = (Boolean) obj;
                if (changed) {
                    activity.loadLists();
                    activity.refreshSelection();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                String cc = (String) obj;
                Intrinsics.checkNotNullParameter(cc, "cc");
                activity.tweakFilter = cc;
                activity.filterTweaks();
                app.list.RecyclerAdapter adapter = activity.tweakAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return Unit.INSTANCE;
            }
            case 4: {
                // Same steps as kind 0.
                boolean changed = (Boolean) obj;
                if (changed) {
                    activity.loadLists();
                    activity.autoSelectTweak();
                    activity.refreshSelection();
                    activity.probeServers();
                }
                return Unit.INSTANCE;
            }
            default: {
                OpenVPNService.EventMsg msg = (OpenVPNService.EventMsg) obj;
                Intrinsics.checkNotNullParameter(msg, "msg");
                // openVpnTimeoutRunnable is cancelled in the first three outcomes, so the 28 s
                // attempt timeout stops once the tunnel is connected, rejected or has failed.
                MainActivityTask task = activity.openVpnTimeoutRunnable;
                int resId = msg.res_id;
                // Outcomes are tested in this order: the connected string resource, the
                // auth-failed resource, the event name TRANSPORT_ERROR, then everything else.
                if (resId == R.string.state_connected) {
                    // tunnel connected
                    activity.failoverCount = 0;
                    activity.triedBrands.clear();
                    activity.triedServers.clear();
                    activity.decoyRolls = 0;
                    View view = activity.lockView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    view.removeCallbacks(task);
                    View view2 = activity.lockView;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    // Only the connected outcome also cancels timeoutRunnable and resets
                    // connectTimedOut.
                    view2.removeCallbacks(activity.timeoutRunnable);
                    activity.connectTimedOut = false;
                    // Sends the success report with an empty reason before learnBrand and
                    // onConnected.
                    activity.sendReport("", true);
                    activity.learnBrand();
                    activity.onConnected();
                } else if (resId == R.string.state_auth_failed) {
                    // account rejected
                    View view3 = activity.lockView;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    view3.removeCallbacks(task);
                    // Marks the report as sent without calling sendReport, and tries no fallback,
                    // so a rejected account ends the attempt.
                    activity.reportSent = true;
                    activity.connectFailed("Invalid or expired account.");
                } else if (Intrinsics.areEqual(msg.name, "TRANSPORT_ERROR")) {
                    View view4 = activity.lockView;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lock");
                        throw null;
                    }
                    view4.removeCallbacks(task);
                    activity.sendReport("transport_error", false);
                    activity.showConnecting();
                    // Same fallback chain as MainActivityTask kind 3 uses after a timeout with no
                    // tunnel.
                    if (!activity.tryDecoyRoll() && !activity.brandFailover()) {
                        activity.failover();
                    }
                } else {
                    VpnController helper = activity.vpnHelper;
                    if (helper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                        throw null;
                    }
                    // For any other event, a tunnel that is still active shows connecting and an
                    // inactive one shows disconnected.
                    if (helper.isActive()) {
                        activity.showConnecting();
                    } else {
                        activity.onDisconnected();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    public MainStateCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }
}
