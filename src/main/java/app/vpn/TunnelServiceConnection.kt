/*
 * Finishes starting a tunnel once the OpenVPN service is bound. It hands the binder to an optional
 * callback, stores the service on VpnTunnelService and attaches that service as client. It then
 * starts a connection when both username and password were supplied, and refreshes the widget. Any
 * failure along the way is logged and stops the service.
 */
package app.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.pelrovik.vpn.ApexWidget
import com.pelrovik.vpn.VpnTunnelService
import net.openvpn.openvpn.OpenVPNService

class TunnelServiceConnection(
    private val bindCallback: ((OpenVPNService.LocalBinder) -> Unit)?,
    private val service: VpnTunnelService,
    private val username: String?,
    private val password: String?
) : ServiceConnection {

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        try {
            val binder = iBinder as OpenVPNService.LocalBinder
            bindCallback?.invoke(binder)
            service.vpnService = binder.getService()

            val vpnService = binder.getService()
            vpnService?.client_attach(service)

            if (username != null && password != null) {
                VpnTunnelService.startConnect(service, username, password)
            }
            ApexWidget.refresh(service)
        } catch (t: Throwable) {
            Log.i("Apex", "widget connect failed: $t")
            service.releaseAndStop()
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {}
}
