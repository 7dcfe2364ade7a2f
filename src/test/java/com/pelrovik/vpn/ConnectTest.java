package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.vpn.HostCache;
import app.vpn.PingResult;
import app.vpn.ProfileItem;
import app.vpn.ServerPicker;

import com.pelrovik.boltnetvpn.BugServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    // MainActivity with the stand-ins up, lists stored for the port (-1: the VPN stand-in's) and the tweak saved.
    private MainActivity open(String tweak, String password, String operator, int port) throws Exception {
        host.startServers().bindVpnService();
        if (password != null) {
            host.saveAccount("demo", password);
        }
        host.storeLists(port < 0 ? host.vpnServer.port() : port);
        host.prefs().edit().putString("tweak_name", tweak).putBoolean("battery_asked", true).commit();
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.pump();
        return main;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void connect(MainActivity main) throws Exception {
        main.lockView.performClick();
        assertEquals("icon_lock_connecting", main.lockIcon);
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        host.until("connected", () -> "icon_lock_connected".equals(main.lockIcon));
    }

    private void awaitReports(int count) throws Exception {
        host.until(count + " reports", () -> host.backend.reports.size() == count);
    }

    // The bodies sent to one report path, times blanked.
    private List<String> reports(String path) {
        return host.backend.reports.stream().filter(r -> r.startsWith(path + " "))
                .map(r -> r.substring(path.length() + 1).replaceAll("ms\":\\d+", "ms\":0")).collect(Collectors.toList());
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Apex").stream().anyMatch(item -> item.msg.contains(text));
    }

    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void lockConnectsThroughTheBugServerAndDisconnects() throws Exception {
        // STC Social: HTTP payload with a WebSocket upgrade, through the BugServer
        MainActivity main = open("STC Social", "secret", "", -1);
        connect(main);
        host.until("inbound bytes over the WebSocket", () -> host.vpn.get_connection_stats().bytes_in >= 128);
        // the engine's keepalive holds the link past the BugServer's 30 s read timeout
        int server = main.serverIndex();
        Thread.sleep(32000);
        host.pump();
        assertEquals("icon_lock_connected", main.lockIcon);
        assertEquals(server, main.serverIndex());
        main.lockView.performClick();
        assertEquals("icon_lock_open", main.lockIcon);
        host.pump();
        assertFalse(main.vpnHelper.isActive());
        assertEquals("icon_lock_open", main.lockIcon);
    }

    @Test
    public void lockWithoutAccountAsksToSignIn() throws Exception {
        MainActivity main = open("Direct TCP", null, "", -1);
        main.lockView.performClick();
        assertEquals("icon_lock_fail", main.lockIcon);
        assertTrue(logged("connect failed: Sign in first."));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void buildProfileRoutesEachModeAndDrawsForRandom() throws Exception {
        ArrayList<ProfileItem> servers = new ArrayList<>();
        for (String address : new String[] {"-1", "10.0.0.1", "10.0.0.2"}) {
            ProfileItem server = new ProfileItem();
            server.name = address;
            server.config.put("server_host", address);
            servers.add(server);
        }
        BugServer bug = new BugServer(null);
        int[] modes = {1, 2, 4, 6};
        String[] routes = {"tcp-client\nremote 10.0.0.1 1194", "tcp-client\nremote 127.0.0.1 %d", "tcp-client\nremote 127.0.0.1 %d",
                "udp-client\nremote 10.0.0.1 1194"};
        for (int i = 0; i < modes.length; i++) {
            ProfileItem tweak = new ProfileItem();
            tweak.config.put("connection_mode", modes[i]).put("server_port", 1194).put("payload", "GET / HTTP/1.1[crlf][crlf]");
            ArrayList<ProfileItem> tweaks = new ArrayList<>(Arrays.asList(tweak));
            String profile = ServerPicker.buildProfile(host.app, tweaks, servers, bug);
            String route = String.format(routes[i], modes[i] == 1 || modes[i] == 6 ? 0 : bug.port());
            assertTrue(profile, profile.startsWith("client\ndev tun\nproto " + route + "\nresolv-retry"));
            if (modes[i] == 2) {
                // without a BugServer the payload modes go straight to the server
                assertTrue(ServerPicker.buildProfile(host.app, tweaks, servers, null).contains("tcp-client\nremote 10.0.0.1 1194\n"));
            }
        }
        bug.stop();
        // the "-1" server stands for one of the others, drawn at random
        host.prefs().edit().putString("server_name", "-1").commit();
        ProfileItem tweak = new ProfileItem();
        tweak.config.put("connection_mode", 1);
        Set<String> drawn = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            String profile = ServerPicker.buildProfile(host.app, new ArrayList<>(Arrays.asList(tweak)), servers, null);
            drawn.add(profile.split("\nremote ")[1].split(" ")[0]);
        }
        assertEquals(new HashSet<>(Arrays.asList("10.0.0.1", "10.0.0.2")), drawn);
    }

    @Test
    public void timeoutAndTransportErrorsFailOverUntilTheDeadline() throws Exception {
        int dead = deadPort();
        MainActivity main = open("STC Free", "secret", "42001", dead);
        // STC Free goes through a proxy host with two addresses (resolved already: no lookup leaves loopback)
        main.tweaks.get(1).config.put("proxy_host", "edges.test").put("proxy_port", dead);
        HostCache.lastAttempt.put("edges.test", System.currentTimeMillis());
        HostCache.resolvedHosts.put("edges.test", new ArrayList<>(Arrays.asList("127.0.0.1", "127.0.0.2")));
        main.healthList = Arrays.asList(new PingResult(3, "Maldives 1", "127.0.0.1", 20));
        main.lockView.performClick();
        // a refused permission leaves the attempt to its 28 s timeout
        AppHost.answerVpnPermission(main, Activity.RESULT_CANCELED);
        idle(28000);
        assertTrue(logged("decoy roll 1/2: edges.test -> 127.0.0.2 of 2 edges"));
        for (int attempt = 2; attempt <= 5; attempt++) {
            awaitReports(2 * attempt - 2);
            idle(600);
            AppHost.answerVpnPermission(main, Activity.RESULT_OK);
            awaitReports(2 * attempt);
        }
        assertTrue(logged("no untried server left"));
        assertEquals("icon_lock_connecting", main.lockIcon);
        idle(45000 - 28000 - 4 * 600);
        awaitReports(12);
        List<String> attempts = new ArrayList<>();
        for (String body : reports("/api/conn-report")) {
            JSONObject report = new JSONObject(body);
            attempts.add(report.getString("reason") + "/" + report.getString("tweak") + "/" + report.getString("server"));
        }
        assertEquals(Arrays.asList("connect_timeout/STC Free/Germany 1", "transport_error/STC Free/Germany 1",
                "transport_error/Jawwy Social/Germany 1", "transport_error/Jawwy Social/Maldives 1",
                "transport_error/Jawwy Social/Saudi Arabia 1", "connect_deadline/Jawwy Social/Saudi Arabia 1"), attempts);
        assertEquals(6, reports("/api/server-report").size());
        assertEquals("icon_lock_fail", main.lockIcon);
        assertTrue(logged("connect failed: Couldn't connect. Try again."));
        assertEquals(1, main.tweakIndex());
    }

    @Test
    public void failoverSkipsUnmeasuredHealthAndKeepsToTheBudget() throws Exception {
        MainActivity main = open("Direct TCP", "secret", "", -1);
        main.healthList = Arrays.asList(new PingResult(2, "Saudi Arabia 1", "127.0.0.1", -1), new PingResult(3, "Maldives 1", "127.0.0.1", 30));
        main.failoverCount = main.maxFailovers - 1;
        main.failover();
        assertEquals(3, main.serverIndex());
        main.failover();
        assertEquals(3, main.serverIndex());
        assertTrue(logged("failover budget spent after 4 servers"));
    }

    @Test
    public void rejectedAccountFailsWithoutFailover() throws Exception {
        MainActivity main = open("Direct TCP", "wrong", "", -1);
        main.lockView.performClick();
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        host.until("failure", () -> "icon_lock_fail".equals(main.lockIcon));
        assertTrue(logged("connect failed: Invalid or expired account."));
        idle(60000);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(1, main.serverIndex());
        assertFalse(logged("failover"));
    }

    @Test
    public void stalledInboundTrafficMovesOffTheServer() throws Exception {
        MainActivity main = open("Direct TCP", "secret", "", -1);
        connect(main);
        // inbound bytes keep coming: the server stays
        for (int i = 0; i < 7; i++) {
            Thread.sleep(600);
            idle(5000);
        }
        // a check long overdue (the phone slept) only restarts the stall clock
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(40));
        idle(5000);
        assertEquals(1, main.serverIndex());
        // the app's clock now runs far ahead of the stand-in's traffic: 25 s without a byte moves on
        int steps = 0;
        while (main.serverIndex() == 1 && steps < 40) {
            idle(5000);
            steps++;
        }
        assertTrue("stall after " + steps + " checks", steps >= 5 && main.serverIndex() == 2);
        assertEquals("icon_lock_connecting", main.lockIcon);
        host.until("stall report", () -> reports("/api/conn-report").stream().anyMatch(r -> r.contains("\"reason\":\"stall\"")));
    }

    @Test
    public void eachAttemptSendsOneServerAndOneConnectionReport() throws Exception {
        Settings.Secure.putString(host.app.getContentResolver(), "android_id", "abc");
        MainActivity main = open("Direct TCP", "secret", "", -1);
        main.servers.get(1).config.put("server_host", "127.0.0.2");
        main.lockView.performClick();
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        awaitReports(2);
        idle(600);
        AppHost.answerVpnPermission(main, Activity.RESULT_OK);
        host.until("connected", () -> "icon_lock_connected".equals(main.lockIcon));
        awaitReports(4);
        // the last event replayed (as on a rebind) reports nothing more
        main.vpnHelper.event(host.vpn.get_last_event());
        host.pump();
        Thread.sleep(500);
        assertEquals(4, host.backend.reports.size());
        assertEquals(Arrays.asList(
                "{\"host\":\"127.0.0.2\",\"op\":\"\",\"tweak\":\"Direct TCP\",\"ok\":false,\"ms\":0}",
                "{\"host\":\"127.0.0.1\",\"op\":\"\",\"tweak\":\"Direct TCP\",\"ok\":true,\"ms\":0}"), reports("/api/server-report"));
        String device = "{\"user\":\"demo\",\"device\":\"ba7816bf8f01cfea\",\"op\":\"\",\"carrier\":\"\",\"country\":\"\",\"net\":\"cell\","
                + "\"rssi\":0,\"level\":-1,\"tweak\":\"Direct TCP\",\"kind\":\"package\",";
        assertEquals(Arrays.asList(
                device + "\"server\":\"Germany 1\",\"ok\":false,\"reason\":\"transport_error\",\"connect_ms\":0,\"ver\":\"2.06\"}",
                device + "\"server\":\"Saudi Arabia 1\",\"ok\":true,\"reason\":\"\",\"connect_ms\":0,\"ver\":\"2.06\"}"), reports("/api/conn-report"));
    }
}
