package com.pelrovik.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.emoji2.text.AppHelpers;

import app.vpn.TrustAllManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStandIn;
import stubs.VpnServerStandIn;

/**
 * The host's part under Robolectric: binds OpenVPNService for the app, hands started service intents to
 * their services, and runs the loopback stand-ins.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public OpenVPNService vpn;
    public VpnTunnelService tunnelService;
    public BackendStandIn backend;
    public VpnServerStandIn vpnServer;

    public AppHost startServers() throws Exception {
        vpnServer = new VpnServerStandIn();
        vpnServer.start(0, "demo", "secret");
        backend = new BackendStandIn();
        backend.start(0, vpnServer.port());
        System.setProperty("apex.backend", "http://127.0.0.1:" + backend.port());
        // a phone trusts a real server's certificate: here the platform trusts the stand-in's self-signed one
        System.setProperty("javax.net.ssl.trustStore", vpnServer.keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        // The JDK reloads its trust store on the first use after a change, and threads racing that use may
        // still get the old certificates: the platform trust manager is built once here, before the probes.
        new TrustAllManager();
        return this;
    }

    public AppHost bindVpnService() throws JSONException {
        Intent bind = new Intent(app, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND");
        vpn = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) vpn.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), binder);
        if (vpnServer != null) {
            // the UDP tunnel's configured server can't be reached: the VPN server stand-in takes its place
            binder.udpTunnel().setServer("127.0.0.1:" + vpnServer.port());
        }
        return this;
    }

    public void stop() {
        if (vpn != null) {
            vpn.onStartCommand(new Intent("net.openvpn.openvpn.DISCONNECT"), 0, 1);
        }
        if (backend != null) {
            backend.stop();
        }
        if (vpnServer != null) {
            vpnServer.stop();
        }
        System.clearProperty("apex.backend");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** Delivers every started service intent, as Android would, then runs the main looper. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(OpenVPNService.class.getName()) && vpn != null) {
                vpn.onStartCommand(intent, 0, 1);
            } else if (name.equals(VpnTunnelService.class.getName())) {
                if (tunnelService == null) {
                    tunnelService = Robolectric.buildService(VpnTunnelService.class).create().get();
                }
                tunnelService.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void until(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            pump();
        }
    }

    /** Answers the VPN permission request the lock raised, as the system dialog would. */
    public static void answerVpnPermission(Activity activity, int result) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
    }

    /** Taps the lock, grants the VPN permission and waits for the connected lock. */
    public void connect(MainActivity main) throws InterruptedException {
        main.lockView.performClick();
        answerVpnPermission(main, Activity.RESULT_OK);
        until("connected", () -> "icon_lock_connected".equals(main.lockIcon));
    }

    public SharedPreferences prefs() {
        return AppHelpers.prefs(app);
    }

    public void saveAccount(String user, String pass) {
        prefs().edit().putString("user", user).putString("pass", pass).commit();
    }

    /** Stores the stand-in backend's lists as a fetch would. */
    public void storeLists(int vpnPort) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/servers/backend-lists.json")), "UTF-8");
        JSONObject response = new JSONObject(text.replace("\"[vpn_port]\"", String.valueOf(vpnPort))).getJSONObject("response");
        AppHelpers.storeBlock(prefs(), response.getJSONObject("tweaks"), "tweak_version", "tweak_blob");
        AppHelpers.storeBlock(prefs(), response.getJSONObject("servers"), "server_version", "server_blob");
    }

    /** The texts a person sees on the activity's screen. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append('(').append(((TextView) view).getHint()).append(") ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
