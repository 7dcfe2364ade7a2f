/*
 * Gives the OpenVPN service a profile that ServerPicker.buildProfile builds on demand from a
 * context, tweak and server lists, and a BugServer, all fixed at construction. Each config call
 * rebuilds the profile, so later changes to the shared lists are seen.
 */
package app.vpn;

import android.content.Context;

import com.pelrovik.boltnetvpn.BugServer;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import net.openvpn.openvpn.OpenVPNService;

public final class ProfileConfigAdapterImpl implements OpenVPNService.ConfigAdapter {

    public final Context context;
    public final ArrayList tweaks;
    public final ArrayList servers;
    public final BugServer server;

    public ProfileConfigAdapterImpl(Context context, ArrayList tweaks, ArrayList servers, BugServer bugServer) {
        this.context = context;
        this.tweaks = tweaks;
        this.servers = servers;
        this.server = bugServer;
    }

    @Override
    public void closeResources() {
    }

    @Override
    public String config() {
        Context appContext = this.context;
        // Throws a NullPointerException at once if no context was given.
        Intrinsics.checkNotNull(appContext);
         return ServerPicker.buildProfile(appContext, tweaks, servers, server);
    }
}
