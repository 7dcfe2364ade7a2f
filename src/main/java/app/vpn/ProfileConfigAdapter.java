/*
 * Gives the OpenVPN service the profile text held by a VpnController; closeResources has nothing
 * to release.
 */
package app.vpn;

import net.openvpn.openvpn.OpenVPNService;

public final class ProfileConfigAdapter implements OpenVPNService.ConfigAdapter {
    public final VpnController controller;

    public ProfileConfigAdapter(VpnController vpnController) {
        this.controller = vpnController;
    }

    @Override
    public void closeResources() {
    }

    @Override
    public String config() {
        PreferenceProvider preferenceProvider = this.controller.profile;
        // The controller's provider is read on every call, so a later change to profile takes
        // effect; with no provider the config is empty.
        return preferenceProvider != null ? (String) preferenceProvider.invoke() : "";
    }
}
