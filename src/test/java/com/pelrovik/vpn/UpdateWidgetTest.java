package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.vpn.ApiClient;

import java.time.Duration;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateWidgetTest {
    private final AppHost host = new AppHost();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @After
    public void tearDown() {
        host.stop();
    }

    /** MainActivity once the backend stand-in has answered its start requests. */
    private MainActivity openMain(int versionCode) throws Exception {
        host.startServers();
        host.backend.setVersionCode(versionCode);
        host.saveAccount("demo", "secret");
        host.storeLists(host.vpnServer.port());
        host.prefs().edit().putBoolean("battery_asked", true).commit();
        host.bindVpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OkHttpClient client = (OkHttpClient) ApiClient.httpClientProvider.getValue();
        host.until("backend answers", () -> client.dispatcher().runningCallsCount() == 0);
        host.pump();
        return main;
    }

    @Test
    public void newerVersionShowsHintAndVersionLineOpensWebPage() throws Exception {
        MainActivity main = openMain(207);
        TextView version = main.findViewById(R.id.version_text);
        assertEquals("Apex VPN 2.06 · update available", version.getText().toString());
        version.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app-site.example/av/", page.getDataString());
    }

    @Test
    public void currentVersionLeavesVersionLine() throws Exception {
        MainActivity main = openMain(206);
        assertEquals("Apex VPN 2.06", ((TextView) main.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void widgetConnectsAndDisconnectsWithoutTheApp() throws Exception {
        host.startServers();
        host.saveAccount("demo", "secret");
        host.storeLists(host.vpnServer.port());
        host.bindVpnService();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(ApexWidget.class, R.layout.widget_apex);

        widgets.getViewFor(id).findViewById(R.id.widget_connect).performClick();
        host.until("connected", () -> host.vpn.is_active() && host.tunnelService != null && host.tunnelService.connection == null);
        // released by the CONNECTED event: the looper clock never reached the 40 s timeout
        assertEquals("CONNECTED", host.vpn.get_last_event().name);
        assertTrue(shadowOf(host.tunnelService).isStoppedBySelf());

        widgets.getViewFor(id).findViewById(R.id.widget_disconnect).performClick();
        host.pump();
        assertFalse(host.vpn.is_active());
        looper.idleFor(Duration.ofSeconds(4));
        assertNull(host.tunnelService.connection);
    }

    @Test
    public void startStopsAtOnceWithoutAccountOrLists() throws Exception {
        host.bindVpnService();
        Intent start = new Intent(host.app, VpnTunnelService.class).setAction("com.pelrovik.vpn.TUNNEL_START");
        for (int i = 0; i < 2; i++) {
            // first without an account, then with one but no cached lists
            host.tunnelService = null;
            host.app.startService(start);
            host.pump();
            assertTrue(shadowOf(host.tunnelService).isStoppedBySelf());
            assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
            host.saveAccount("demo", "secret");
        }
    }

    @Test
    public void startWithoutFinalEventIsReleasedAfter40s() throws Exception {
        host.saveAccount("demo", "secret");
        host.storeLists(1);
        host.bindVpnService();
        VpnTunnelService service = Robolectric.buildService(VpnTunnelService.class).create().get();
        service.onStartCommand(new Intent(host.app, VpnTunnelService.class).setAction("com.pelrovik.vpn.TUNNEL_START"), 0, 1);
        // the CONNECT intent is never delivered: the engine reports nothing
        looper.idleFor(Duration.ofSeconds(39));
        assertNotNull(service.connection);
        looper.idleFor(Duration.ofSeconds(1));
        assertNull(service.connection);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
