/*
 * Drives the OpenVPN service for MainActivity. connect sends a CONNECT intent carrying the
 * username and password from pendingProfile. disconnect aborts the UDP tunnel and BugServer, then
 * sends a DISCONNECT intent. As the service's event receiver, the controller moves events onto the
 * UI thread through EventTask and gives the service a PendingIntent back to the activity. The
 * service, tunnel, bug server and profile fields are public and start null, so methods check them
 * before use.
 */
package app.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import callbacks.ActionCallback;
import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.vpn.MainActivity;
import tasks.EventTask;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import net.openvpn.openvpn.OpenVPNService;

public final class VpnController implements OpenVPNService.EventReceiver {
    public final MainActivity activity;
    public final VpnServiceConnection eventHub;
    public final ActivityResultLauncher launcher;
    public Function1 connectionInfo;
    public PreferenceProvider pendingProfile;
    public boolean started;
    public UDPTunnel tunnel;
    public BugServer bugServer;
    public PreferenceProvider profile;
    public OpenVPNService service;

    public VpnController(MainActivity mainActivity) {
        this.activity = mainActivity;
        // registerForActivityResult has to run before the activity is started, so this controller
        // must be built while the activity is being created.
        this.launcher = mainActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActionCallback(4, this));
        this.eventHub = new VpnServiceConnection(this);
    }

    public final void disconnect() {
        UDPTunnel tunnel = this.tunnel;
        // The tunnel and bug server are stopped before the service is told to disconnect; either
        // may still be null.
        if (tunnel != null) {
            tunnel.abort();
        }
        BugServer bugServer = this.bugServer;
        if (bugServer != null) {
            bugServer.stop();
        }
        Context context = activity;
        Intent intent = new Intent(context, OpenVPNService.class).setAction("net.openvpn.openvpn.DISCONNECT").putExtra("net.openvpn.openvpn.STOP", true);
        context.startService(intent);
    }

    public final void connect() {
        // Does nothing until a pending profile exists. Its value must be a Pair of username
        // and password strings.
        PreferenceProvider provider = this.pendingProfile;
        if (provider != null) {
            Pair result = (Pair) provider.invoke();
            String username = (String) result.getFirst();
            String password = (String) result.getSecond();
            Context context = activity;
            Intent connectIntent = new Intent(context, OpenVPNService.class).setAction("net.openvpn.openvpn.CONNECT");
            OpenVPNService.ProfileList profileList = null;
            try {
                OpenVPNService openVPNService = this.service;
                // Any exception while asking the service for its profiles leaves the list null,
                // the same as having no service.
                profileList = openVPNService != null ? openVPNService.get_profile_list() : null;
            } catch (Exception unused) {
            }
            // With exactly one stored profile, its name is used; with more than one,
            // "UNBOUND_PROFILE"; with none or no list, "UNDEFINED_PROFILE" stays. For example,
            // profiles [a] give "a", and [a, b] give "UNBOUND_PROFILE".
            String profileName = "UNDEFINED_PROFILE";
            if (profileList != null) {
                if (profileList.size() == 1) {
                    String name = profileList.get(0).get_name();
                    Intrinsics.checkNotNullExpressionValue(name, "get_name(...)");
                    profileName = name;
                } else if (profileList.size() > 1) {
                    profileName = "UNBOUND_PROFILE";
                }
            }
            // The credentials go in as extras with CACHE_PASSWORD false. The proxy, server,
            // protocol and other option extras are null, except PROXY_NAME, which is the text
            // "null".
            Intent intent = connectIntent.putExtra("net.openvpn.openvpn.PROFILE", profileName).putExtra("net.openvpn.openvpn.GUI_VERSION", "1.1.27").putExtra("net.openvpn.openvpn.PROXY_NAME", "null").putExtra("net.openvpn.openvpn.PROXY_USERNAME", (String) null).putExtra("net.openvpn.openvpn.PROXY_PASSWORD", (String) null).putExtra("net.openvpn.openvpn.PROXY_ALLOW_CREDS_DIALOG", true).putExtra("net.openvpn.openvpn.SERVER", (String) null).putExtra("net.openvpn.openvpn.PROTO", (String) null).putExtra("net.openvpn.openvpn.IPv6", (String) null).putExtra("net.openvpn.openvpn.CONN_TIMEOUT", (String) null).putExtra("net.openvpn.openvpn.USERNAME", username).putExtra("net.openvpn.openvpn.PASSWORD", password).putExtra("net.openvpn.openvpn.CACHE_PASSWORD", false).putExtra("net.openvpn.openvpn.PK_PASSWORD", (String) null).putExtra("net.openvpn.openvpn.RESPONSE", (String) null).putExtra("net.openvpn.openvpn.EPKI_ALIAS", (String) null).putExtra("net.openvpn.openvpn.COMPRESSION_MODE", (String) null);
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            OpenVPNService attachedService = this.service;
            if (attachedService != null) {
                // Registers this controller as the service's event receiver before the start
                // request; without a service, the intent is still sent.
                attachedService.client_attach(this);
            }
            context.startService(intent);
        }
    }

    public final boolean isActive() {
        OpenVPNService openVPNService = this.service;
        // False when there is no service.
        return openVPNService != null && openVPNService.is_active();
    }

    @Override
    public void event(OpenVPNService.EventMsg eventMsg) {
        Intrinsics.checkNotNullParameter(eventMsg, "msg");
        // runOnUiThread hands the message to EventTask, so it is handled on the UI thread
        // whichever thread the service calls from.
        EventTask task = new EventTask(this, 6, eventMsg);
        activity.runOnUiThread(task);
    }

    @Override
    public PendingIntent get_configure_intent(int requestCode) {
        // The request code comes from the service, and FLAG_IMMUTABLE stops the holder of the
        // PendingIntent from changing its intent.
        Activity activity = this.activity;
        // It reuses the activity's current launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, activity.getIntent(), PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(pendingIntent, "getActivity(...)");
        return pendingIntent;
    }

    @Override
    public void log(OpenVPNService.LogMsg logMsg) {
        // Log messages are checked for null and otherwise ignored.
        Intrinsics.checkNotNullParameter(logMsg, "msg");
    }
}
