package app.vpn;

import com.pelrovik.vpn.ApexWidget;
import com.pelrovik.vpn.VpnTunnelService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final VpnTunnelService service;

    public ServiceTask(VpnTunnelService vpnTunnelService, int kind) {
        this.kind = kind;
        this.service = vpnTunnelService;
    }

    @Override
    public final void run() {
        // Kind 0 only releases and stops the service. Any other kind first passes the service to
        // ApexWidget.refresh and then releases and stops it.
        switch (this.kind) {
            case 0: {
                this.service.releaseAndStop();
                break;
            }
            default: {
                ApexWidget.refresh(this.service);
                this.service.releaseAndStop();
                break;
            }
        }
    }
}
