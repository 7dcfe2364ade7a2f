/*
 * Runnable that reacts to a tunnel event for the service; only kind 7 does anything, and any other
 * kind is a no-op.
 */
package dispatch;

import android.util.Log;

import app.vpn.ServiceTask;

import com.pelrovik.vpn.VpnTunnelService;

import net.openvpn.openvpn.OpenVPNService;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final VpnTunnelService service;
    public final OpenVPNService.EventMsg msg;

    public DispatchRunnable(VpnTunnelService vpnTunnelService, int kind, OpenVPNService.EventMsg eventMsg) {
        this.kind = kind;
        this.service = vpnTunnelService;
        this.msg = eventMsg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                String name = this.msg.name;
                Log.i("Apex", "widget event: " + name);
                // A final event ends the widget's start or stop: the widget is refreshed and the
                // service released.
                if ("CONNECTED".equals(name) || "AUTH_FAILED".equals(name) || "TRANSPORT_ERROR".equals(name) || "DISCONNECTED".equals(name)) {
                    new ServiceTask(this.service, 1).run();
                }
                break;
            }
        }
    }
}
