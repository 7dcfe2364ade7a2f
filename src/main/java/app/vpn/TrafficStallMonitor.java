package app.vpn;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.pelrovik.vpn.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import net.openvpn.openvpn.OpenVPNService;

/**
 * Periodic inbound-traffic check. It reposts itself on lockView every stallCheckDelayMs while the
 * tunnel is active. It stops when the tunnel is inactive or after a stall failover.
 */
public final class TrafficStallMonitor implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        VpnController helper = activity.vpnHelper;
        boolean overdue = false;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
            throw null;
        } else if (helper.isActive()) {
            long now = SystemClock.elapsedRealtime();
            // A value of -1 means the count is unknown (no service, no stats, or an exception). In
            // that case the baseline is reset instead of compared.
            long bytes = -1;
            try {
                VpnController helper2 = activity.vpnHelper;
                if (helper2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("vpnHelper");
                    throw null;
                }
                OpenVPNService openVPNService = helper2.service;
                if (openVPNService != null) {
                    OpenVPNService.ConnectionStats connectionStats = openVPNService.get_connection_stats();
                    if (connectionStats != null) {
                        bytes = connectionStats.bytes_in;
                    }
                }
            } catch (Throwable ignored) {
            }
            // the check ran far later than scheduled, so the byte counter is not compared this time
            if (activity.connectedAt > 0 && now - activity.connectedAt > activity.stallCheckDelayMs * 3) {
                // For example, with stallCheckDelayMs at 5000, a gap of more than 15000 ms since the
                // previous run counts as overdue.
                overdue = true;
            }
            activity.connectedAt = now;
            if (!overdue && bytes >= 0) {
                // Any growth in bytes_in restarts the stall clock. An equal or lower count lets
                // the time accumulate.
                if (bytes > activity.lastByteCount) {
                    activity.lastByteCount = bytes;
                    activity.stalledSince = now;
                } else if (now - activity.stalledSince >= activity.stallTimeoutMs) {
                    Log.i("Apex", "tunnel stalled: no inbound byte in " + ((now - activity.stalledSince) / 1000) + "s, moving off this server");
                    activity.stalledSince = now;
                    activity.reportSent = false;
                    activity.sendReport("stall", false);
                    activity.showConnecting();
                    activity.failover();
                    // Returns without reposting this monitor.
                    return;
                }
            } else {
                activity.lastByteCount = bytes;
                activity.stalledSince = now;
            }
            View view = activity.lockView;
            if (view != null) {
                view.postDelayed(this, activity.stallCheckDelayMs);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("lock");
                throw null;
            }
        }
    }

    public TrafficStallMonitor(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
