package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunnelTest.ShadowVpnBuilder.class, TunnelTest.ShadowTunFd.class})
public class TunnelTest {
    private final AppHost host = new AppHost();
    private MainActivity main;

    /** Records what the tunnel asks of the VPN interface; establish() hands back one end of a pipe. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static volatile ShadowVpnBuilder last;
        final List<String> addresses = new CopyOnWriteArrayList<>();
        final List<String> dns = new CopyOnWriteArrayList<>();
        final List<String> routes = new CopyOnWriteArrayList<>();
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            addresses.add(address + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            dns.add(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            routes.add(address + "/" + prefix);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            last = this;
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        }
    }

    /** detachFd needs Android's FileDescriptor internals; here it hands over the descriptor's number. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }

    @Before
    public void setUp() throws Exception {
        host.startServers();
        host.saveAccount("demo", "secret");
        host.storeLists(host.vpnServer.port());
        host.prefs().edit().putString("tweak_name", "UDP Tunnel").putBoolean("battery_asked", true).commit();
        Settings.Secure.putString(host.app.getContentResolver(), "android_id", "a1b2c3");
        host.app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        host.bindVpnService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.pump();
    }

    @After
    public void tearDown() {
        main.vpnHelper.tunnel.abort();
        UDPTunnelStatus.rmvTunnelStateListener(main);
        host.stop();
    }

    /** The running UDP client program, or null. */
    private static ProcessHandle program() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("libhysteria.so"))
                .findFirst().orElse(null);
    }

    private static boolean tun2socksRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("runTun2Socks")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void lockConnectsTheUdpTunnelWhichRestartsUntilDisconnected() throws Exception {
        main.lockView.performClick();
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        host.until("connected", () -> "icon_lock_connected".equals(main.lockIcon) && tun2socksRunning());

        assertTrue(host.vpnServer.log.contains("udp AUTH demo 5ebe2294ecd0e0f08eab7690d2a6ee69:a1b2c3 -> OK"));
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals(Arrays.asList("10.11.12.13/32"), tun.addresses);
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), tun.dns);
        assertTrue(tun.routes.toString(), tun.routes.contains("1.0.0.0/8") && !tun.routes.contains("10.0.0.0/8"));
        // the program is told to check the server's certificate
        String config = program().info().commandLine().get().replaceAll(".* -c ", "");
        assertFalse(new JSONObject(new String(Files.readAllBytes(Paths.get(config)))).getBoolean("insecure"));
        Notification notification = shadowOf(host.vpn).getLastForegroundNotification();
        assertEquals("UDP Tunnel: Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the engine has no byte count of the UDP tunnel: the stall monitor leaves it on its server
        int server = main.serverIndex();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("icon_lock_connected", main.lockIcon);
        assertEquals(server, main.serverIndex());

        // the program exits: the tunnel runs it again and sets up a new interface
        ProcessHandle first = program();
        first.destroy();
        host.until("restarted", () -> ShadowVpnBuilder.last != tun && program() != null && tun2socksRunning());
        assertTrue(program().pid() != first.pid());

        // a tap on the lock while the tunnel is up disconnects it
        main.lockView.performClick();
        host.until("disconnected", () -> program() == null && !tun2socksRunning() && shadowOf(host.vpn).isForegroundStopped());
        host.pump();
        assertEquals("icon_lock_open", main.lockIcon);
    }

    @Test
    public void abortRightAfterStartEndsTheRunner() throws Exception {
        UDPTunnel tunnel = main.vpnHelper.tunnel;
        tunnel.setAuthStr("demo:5ebe2294ecd0e0f08eab7690d2a6ee69:a1b2c3");
        Thread startThenAbort = new Thread(() -> {
            tunnel.start();
            tunnel.abort();
        });
        startThenAbort.start();
        startThenAbort.join(10000);
        assertFalse("abort() blocked", startThenAbort.isAlive());
        assertNull(program());
    }

    @Test
    public void wrongPasswordFailsTheAccountWithoutRestart() throws Exception {
        host.saveAccount("demo", "wrong");
        main.lockView.performClick();
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        // the runner ends (no restart after 5 s) and the failure shows on the lock
        host.until("auth error", () -> shadowOf(host.vpn).isForegroundStopped() && "icon_lock_fail".equals(main.lockIcon));
        assertNull(program());
        assertFalse(tun2socksRunning());
        assertTrue(ShadowLog.getLogsForTag("Apex").stream()
                .anyMatch(log -> log.msg.equals("connect failed: Invalid or expired account.")));
    }
}
