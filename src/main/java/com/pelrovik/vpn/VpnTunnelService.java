/*
 * Starts or stops a VPN tunnel on request by sending intents to OpenVPNService and binding to it.
 * A start reads trimmed stored credentials and the cached tweak and server lists, schedules
 * resolution of the chosen tweak's proxy host, arms a 40-second timeout and binds with a callback
 * holding both lists. A stop sends a disconnect intent, arms a 4-second timeout and binds without
 * credentials. Service events are reposted to a main-looper handler. releaseAndStop clears the
 * timeout, detaches, unbinds and stops the current start id.
 */
package com.pelrovik.vpn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.emoji2.text.AppHelpers;

import com.pelrovik.boltnetvpn.Encryption;

import dispatch.DispatchRunnable;

import java.util.ArrayList;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.vpn.BinderCallback;
import app.vpn.HostCache;
import app.vpn.ProfileItem;
import app.vpn.ServerPicker;
import app.vpn.ServiceTask;
import app.vpn.TunnelServiceConnection;

public final class VpnTunnelService extends Service implements OpenVPNService.EventReceiver {

    /**
     * Timeout tasks and event dispatch both run on the main looper through this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the id from the latest onStartCommand. stopSelf with an older id does nothing once a
     * newer start has arrived.
     */
    public int startId;

    // Posted with a delay after a start or stop request; removed when the service releases itself.
    public final ServiceTask timeoutRunnable = new ServiceTask(this, NONE);

    /**
     * While this is non-null, bindVpn returns at once, so only one bind exists at a time.
     */
    public TunnelServiceConnection connection;
    public OpenVPNService vpnService;

    public static final int NONE = 0;

    /**
     * The stop path passes null credentials and a null callback.
     */
    public void bindVpn(String user, String pass, BinderCallback onBound) {
        if (connection != null) return;
        TunnelServiceConnection c = new TunnelServiceConnection(onBound, this, user, pass);
        // Assigned before bindService, so a failed bind is still unbound and cleared by
        // releaseAndStop.
        connection = c;
        try {
            bindService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND"), c, BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.i("Apex", "widget bind failed: " + t);
            releaseAndStop();
        }
    }

    /**
     * The timeout is removed first so it cannot fire after release. Each teardown step swallows
     * its own exception, so a failing detach still lets the unbind and stopSelf run.
     */
    public void releaseAndStop() {
        handler.removeCallbacks(timeoutRunnable);
        try { if (vpnService != null) vpnService.client_detach(this); } catch (Throwable ignored) {}
        vpnService = null;
        if (connection != null) try { unbindService(connection); } catch (Throwable ignored) {}
        connection = null;
        stopSelf(startId);
    }

    @Override public void log(OpenVPNService.LogMsg msg) {}

    /**
     * The event may arrive on another thread, so it is handed to the main looper before any
     * handling.
     */
    @Override
    public void event(OpenVPNService.EventMsg msg) {
        handler.post(new DispatchRunnable(this, 7, msg));
    }

    @Override
    public PendingIntent get_configure_intent(int cmd) {
        // Passing cmd as the request code keeps PendingIntents for different commands from
        // replacing each other.
        return PendingIntent.getActivity(this, cmd, new Intent(this, LoginActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only takes start requests.
        return null;
    }

    /**
     * A null intent, null action or unknown action falls through to releaseAndStop.
     * START_NOT_STICKY on every path keeps the system from restarting the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "com.pelrovik.vpn.TUNNEL_STOP":
                    startService(new Intent(this, OpenVPNService.class)
                            .setAction("net.openvpn.openvpn.DISCONNECT")
                            .putExtra("net.openvpn.openvpn.STOP", true));
                    handler.postDelayed(timeoutRunnable, 4000);
                    bindVpn(null, null, null);
                    return START_NOT_STICKY;
                case "com.pelrovik.vpn.TUNNEL_START":
                    SharedPreferences prefs = AppHelpers.prefs(this);
                    String storedUser = prefs.getString("user", "");
                    // The null checks guard the String returned by getString. Blanks are trimmed,
                    // so a stored "  " counts as empty.
                    String user = storedUser == null ? "" : StringsKt.trim((CharSequence) storedUser).toString();
                    String storedPass = prefs.getString("pass", "");
                    String pass = storedPass == null ? "" : StringsKt.trim((CharSequence) storedPass).toString();
                    if (user.length() == 0 || pass.length() == 0) { releaseAndStop(); return START_NOT_STICKY; }
                    ArrayList<ProfileItem> tweaks = AppHelpers.tweaks(this);
                    ArrayList<ProfileItem> servers = AppHelpers.servers(this);
                    if (tweaks.isEmpty() || servers.isEmpty()) {
                        Log.i("Apex", "widget connect: no list cached yet");
                        releaseAndStop();
                        return START_NOT_STICKY;
                    }
                    // getOrNull gives null when the picked index falls outside the list, for
                    // example index 3 with three tweaks.
                    ProfileItem pick = CollectionsKt.getOrNull(tweaks, ServerPicker.selectTweakIndex(this, tweaks));
                    // No tweak at the chosen index skips host resolution but still connects.
                    if (pick != null) {
                        JSONObject jsonObject = pick.config;
                        // A missing proxy_host key gives "" from optString and is still scheduled.
                        // Only a null config skips resolution.
                        String proxyHost = jsonObject != null ? jsonObject.optString("proxy_host", "") : null;
                        if (proxyHost != null)
                            HostCache.scheduleResolve(proxyHost);
                    }
                    // A connect waits 40 seconds before timing out, against 4 seconds for a stop.
                    handler.postDelayed(timeoutRunnable, 40000);
                    bindVpn(user, pass, new BinderCallback(this, tweaks, servers));
                    return START_NOT_STICKY;
            }
        }
        releaseAndStop();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Repeats the teardown of releaseAndStop without calling stopSelf, since the service is
        // already being destroyed.
        handler.removeCallbacks(timeoutRunnable);
        try { if (vpnService != null) vpnService.client_detach(this); } catch (Throwable ignored) {}
        vpnService = null;
        if (connection != null) try { unbindService(connection); } catch (Throwable ignored) {}
        connection = null;
        super.onDestroy();
    }

    /**
     * Static and driven by the given service instance.
     */
    public static void startConnect(VpnTunnelService svc, String user, String pass) {
        String deviceId = Settings.Secure.getString(svc.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID leaves the password as the MD5 digest followed by a bare ":".
        if (deviceId == null) deviceId = "";
        // The password sent is the MD5 of the given value joined with the device id.
        svc.startService(new Intent(svc, OpenVPNService.class)
                .setAction("net.openvpn.openvpn.CONNECT")
                .putExtra("net.openvpn.openvpn.PROFILE", "apexvpn")
                .putExtra("net.openvpn.openvpn.GUI_VERSION", "1.1.27")
                .putExtra("net.openvpn.openvpn.PROXY_NAME", "null")
                .putExtra("net.openvpn.openvpn.USERNAME", user)
                .putExtra("net.openvpn.openvpn.PASSWORD", Encryption.md5(pass) + ":" + deviceId)
                .putExtra("net.openvpn.openvpn.CACHE_PASSWORD", false)
                .putExtra("net.openvpn.openvpn.PROXY_ALLOW_CREDS_DIALOG", true));
    }
}
