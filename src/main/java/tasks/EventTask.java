package tasks;

import app.vpn.VpnController;

import kotlin.jvm.functions.Function1;

import net.openvpn.openvpn.OpenVPNService;

public final class EventTask implements Runnable {
    public final int kind;
    public final VpnController controller;
    public final OpenVPNService.EventMsg msg;

    public EventTask(VpnController vpnController, int kind, OpenVPNService.EventMsg eventMsg) {
        this.kind = kind;
        this.controller = vpnController;
        this.msg = eventMsg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6: {
                // Events that arrive before a handler is set are dropped.
                Function1 handler = this.controller.connectionInfo;
                if (handler != null) {
                    handler.invoke(this.msg);
                }
                break;
            }
        }
    }
}
