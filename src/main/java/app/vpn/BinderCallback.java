/*
 * Runs once the tunnel service has an OpenVPNService LocalBinder. It takes the binder's BugServer
 * and service, then installs a ProfileConfigAdapterImpl built from the application context and the
 * captured tweak and server lists. From then on, the service's config requests are answered by
 * ServerPicker.buildProfile. It returns Unit so it fits a Kotlin Function1.
 */
package app.vpn;

import android.content.Context;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.vpn.VpnTunnelService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import net.openvpn.openvpn.OpenVPNService;

public final class BinderCallback implements Function1 {
    public final VpnTunnelService tunnelService;
    public final ArrayList tweaks;
    public final ArrayList servers;

    public BinderCallback(VpnTunnelService vpnTunnelService, ArrayList tweaks, ArrayList servers) {
        this.tunnelService = vpnTunnelService;
        this.tweaks = tweaks;
        this.servers = servers;
    }

    @Override
    public final Object invoke(Object localBinder) {
        OpenVPNService.LocalBinder local = (OpenVPNService.LocalBinder) localBinder;
        Intrinsics.checkNotNullParameter(local, "local");
        Context applicationContext = this.tunnelService.getApplicationContext();
        BugServer bugServer = local.bugServer();
        OpenVPNService service = local.getService();
        // With no service on the binder, nothing is installed and the call still returns normally.
        if (service != null) {
            service.setConfigAdapter(new ProfileConfigAdapterImpl(applicationContext, this.tweaks, this.servers, bugServer));
        }
        return Unit.INSTANCE;
    }
}
