/*
 * Wires a bound OpenVPN service into the VpnController by storing the service, bug server and UDP
 * tunnel, attaching the controller as client, installing a profile config adapter and replaying
 * the service's last event.
 */
package app.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import net.openvpn.openvpn.OpenVPNService

class VpnServiceConnection(
    private val vpnHelper: VpnController
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val localBinder = binder as OpenVPNService.LocalBinder

        vpnHelper.service = localBinder.getService()
        vpnHelper.bugServer = localBinder.bugServer()
        vpnHelper.tunnel = localBinder.udpTunnel()

        vpnHelper.service?.client_attach(vpnHelper)
        vpnHelper.service?.setConfigAdapter(ProfileConfigAdapter(vpnHelper))
        vpnHelper.service?.get_last_event()?.let(vpnHelper::event)
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the service reference is cleared; bugServer and tunnel keep their last values.
        vpnHelper.service = null
    }
}
