/*
 * Drives MainActivity under Robolectric against the local servers that AppHost starts. It checks
 * how the tweak and server lists are fetched, stored, filtered and shown in sheets, how the tweak
 * follows the data SIM, and how probes pick and cache the fastest server. Most tests call start()
 * so servers, account and stored lists exist, then open() with a chosen SIM operator, then drive
 * the UI through sheet(), spinner(), rows() and row(), which all read the latest dialog. Requests
 * finish on OkHttp threads, but their results only land once the main looper runs, so settle() and
 * host.pump() order that work.
 */
package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.emoji2.text.AppHelpers;
import androidx.recyclerview.widget.RecyclerView;

import app.list.LayoutManager;
import app.list.OrientationHelper;
import app.vpn.ApiClient;
import app.vpn.PingResult;
import app.vpn.ProfileItem;
import app.vpn.ServerListCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Jobs 7-11: the lists, the tweak and server sheets, the data SIM's carrier, and probing. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * A stored blob with a single row named Old, so a test can tell whether a fetch replaced the
     * stored copy or kept it.
     */
    private static final String OLD = "{\"version\":\"3\",\"items\":[{\"name\":\"Old\"}]}";
    private final AppHost host = new AppHost();
    /**
     * Set by open() and kept so a test can pause and resume the same activity later.
     */
    private ActivityController<MainActivity> controller;

    // ServerListCache is a process-wide object: no test may see another's probes.
    @Before
    @After
    public void forgetProbes() {
        // The key and the list are cleared together, so no key from an earlier test can match the
        // next test's probes.
        ServerListCache.INSTANCE.setLastKey("");
        ServerListCache.INSTANCE.setCachedServers(Collections.emptyList());
    }

    @After
    public void tearDown() {
        // Runs after every test; JUnit sets no order between this and the other @After method.
        host.stop();
    }

    /**
     * Walks one activity through four fetch points. On start, stored version 2 gives way to the
     * served 3. On a SIM change with the version already 3, nothing changes. With the version
     * reset to 2, a SIM change and then a connect each load new lists. Identity checks
     * (assertSame, !=) rather than equality show whether a reload happened at all.
     */
    @Test
    public void listsAreFetchedOnStartSimChangeAndConnectAndKeptOnlyWhenNew() throws Exception {
        start();
        // Version 2 is below what the server offers, so the start-up fetch must store the new
        // lists and replace OLD.
        host.prefs().edit().putString("tweak_version", "2").putString("tweak_blob", OLD).commit();
        MainActivity main = open("", "");
        host.until("lists on start", () -> shown(main.tweakView).equals("STC Free"));
        assertEquals("3", host.prefs().getString("tweak_version", ""));

        // The same version: nothing is stored, reloaded or redrawn.
        host.prefs().edit().putString("tweak_blob", OLD).commit();
        // Held by reference: a reload assigns a new list, so assertSame below proves none
        // happened.
        ArrayList<ProfileItem> before = main.tweaks;
        sim(main, "42001", "STC");
        main.subscriptionListener.onSubscriptionsChanged();
        // Waits for the SIM-change request to finish and its posted result to run, so the checks
        // below see the end state.
        settle();
        assertSame(before, main.tweaks);
        assertEquals(OLD, host.prefs().getString("tweak_blob", ""));

        // Only the version is reset, so the next fetch looks new and must be stored and reloaded.
        host.prefs().edit().putString("tweak_version", "2").commit();
        sim(main, "47201", "Ooredoo");
        main.subscriptionListener.onSubscriptionsChanged();
        host.until("lists after a SIM change", () -> main.tweaks != before);
        // The stored lists replace OLD's one row with ten tweak rows.
        assertEquals(10, main.tweaks.size());

        ArrayList<ProfileItem> connected = main.tweaks;
        // Both versions are reset, so the fetch on connect must store both lists; server_version
        // reaching 3 shows the server list was taken too.
        host.prefs().edit().putString("tweak_version", "2").putString("server_version", "2").commit();
        host.connect(main);
        host.until("lists after connect", () -> main.tweaks != connected);
        assertEquals("3", host.prefs().getString("server_version", ""));
    }

    /**
     * A network country absent from the tweak rows (fr) falls back to All Countries, while sa
     * selects Saudi Arabia. Sections start closed with an option count; clicking the header
     * inserts its two rows below it, and a second click removes them. Filtering to MV drops the
     * section. A row that leaves the dialog showing is told apart from a plain row, which closes
     * the sheet, shows the choice and marks tweak_manual.
     */
    @Test
    public void tweakSheetFiltersOpensSectionsAndSavesTheChoice() throws Exception {
        start();
        // This activity exists only to check the fallback country; the rest of the test uses main.
        MainActivity other = open("", "");
        phone(other).setNetworkCountryIso("fr");
        sheet(other.tweakView);
        assertEquals("All Countries", spinner().getSelectedItem());

        MainActivity main = open("", "");
        phone(main).setNetworkCountryIso("sa");
        RecyclerView rv = sheet(main.tweakView);
        assertEquals("Saudi Arabia", spinner().getSelectedItem());
        // Top-level rows with the first section closed; its two child rows are absent until it
        // opens.
        List<String> closed = Arrays.asList("STC offers", "Jawwy Social", "SNI Tunnel", "Direct TCP", "UDP Tunnel",
                "Premium Gateway");
        assertEquals(closed, rows(rv));
        View header = row(rv, "STC offers");
        assertEquals("2 options", ((TextView) header.findViewById(R.id.subtitle)).getText().toString());
        header.performClick();
        assertEquals(Arrays.asList("STC offers", "STC Free", "STC Social", "Jawwy Social", "SNI Tunnel", "Direct TCP",
                "UDP Tunnel", "Premium Gateway"), rows(rv));
        // The arrow's rotation tracks the section: 180 when open, 0 when closed.
        assertEquals(180f, row(rv, "STC offers").findViewById(R.id.arrow).getRotation(), 0f);
        row(rv, "STC offers").performClick();
        assertEquals(closed, rows(rv));
        assertEquals(0f, row(rv, "STC offers").findViewById(R.id.arrow).getRotation(), 0f);

        // tweakCountries holds the spinner's codes in the same order, so indexOf gives the
        // position to select.
        spinner().setSelection(main.tweakCountries.indexOf("MV"));
        // Runs the spinner's selection callback so the rows are refiltered before they are read.
        host.pump();
        // Untagged rows stay under any country and the MV row is added, while the section and the
        // other country's row drop out.
        assertEquals(Arrays.asList("SNI Tunnel", "Direct TCP", "UDP Tunnel", "Premium Gateway", "Ooredoo Maldives"),
                rows(rv));

        row(rv, "Premium Gateway").performClick();
        // This row leaves the latest dialog showing instead of taking the choice.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        row(rv, "Direct TCP").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Direct TCP", shown(main.tweakView));
        assertTrue(host.prefs().getBoolean("tweak_manual", false));
        assertEquals("icon_lock_open", main.lockIcon);

        // A choice made while connected reconnects with it.
        host.connect(main);
        // A new sheet is opened because the earlier one closed on the previous pick.
        row(sheet(main.tweakView), "SNI Tunnel").performClick();
        assertEquals("icon_lock_connecting", main.lockIcon);
        assertEquals("SNI Tunnel", host.prefs().getString("tweak_name", ""));
    }

    /**
     * Random always heads the server sheet, with every server under All Countries. Filtering to SA
     * keeps Random plus that country's server. A pick closes the sheet, shows the choice and marks
     * server_manual. Ten more seconds of looper time must not undo the pick or fetch the lists
     * again. A pick made while connected starts connecting.
     */
    @Test
    public void serverSheetFiltersByCountryAndSavesTheChoice() throws Exception {
        start();
        MainActivity main = open("", "");
        // No SIM operator: the one data SIM re-check after onResume runs, later ones would undo the choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // The count is taken after start-up work has settled, so any fetch the choice triggers
        // later would raise it.
        int fetches = host.backend.listFetches.get();
        RecyclerView rv = sheet(main.serverView);
        assertEquals("All Countries", spinner().getSelectedItem());
        assertEquals(Arrays.asList("Random", "Germany 1", "Saudi Arabia 1", "Maldives 1"), rows(rv));
        spinner().setSelection(main.serverCountries.indexOf("SA"));
        host.pump();
        assertEquals(Arrays.asList("Random", "Saudi Arabia 1"), rows(rv));
        row(rv, "Saudi Arabia 1").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Saudi Arabia 1", shown(main.serverView));
        assertTrue(host.prefs().getBoolean("server_manual", false));
        assertEquals("icon_lock_open", main.lockIcon);
        // Runs ten seconds of posted work; the choice and the fetch count must come through
        // unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertEquals("Saudi Arabia 1", shown(main.serverView));
        assertTrue(host.prefs().getBoolean("server_manual", false));
        assertEquals(fetches, host.backend.listFetches.get());
        host.connect(main);
        row(sheet(main.serverView), "Random").performClick();
        assertEquals("icon_lock_connecting", main.lockIcon);
    }

    /**
     * Five system signals must each re-read the data SIM and switch to its carrier's tweak. The
     * runs after that check the notice: it points to another SIM when an active one fits, lists
     * the supported carriers when none does, and hides after five seconds. Connecting records the
     * brand learned for operator 42001.
     */
    @Test
    public void tweakFollowsTheDataSimAndTellsWhenNoSimFits() throws Exception {
        start();
        MainActivity main = open("42001", "Jawwy");
        assertEquals("Jawwy Social", shown(main.tweakView));
        // Roaming in the UAE from here: the country comes from the operator's MCC.
        phone(main).setSimCountryIso("ae");
        phone(main).setNetworkCountryIso("ae");

        ShadowSubscriptionManager subs = shadowOf(main.getSystemService(SubscriptionManager.class));
        TelephonyManager tm = main.getSystemService(TelephonyManager.class);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The signals, in order: a subscription list change, the active-data-subscription
        // callback, a change to the multi_sim_data_call setting, a network becoming available, and
        // a two-second wait that lets the delayed re-check run.
        List<Runnable> watchers = Arrays.asList(
                () -> subs.setActiveSubscriptionInfos(sub(1, "Ooredoo")),
                () -> ((TelephonyCallback.ActiveDataSubscriptionIdListener) shadowOf(tm).getLastTelephonyCallback())
                        .onActiveDataSubscriptionIdChanged(2),
                () -> main.getContentResolver().notifyChange(Settings.Global.getUriFor("multi_sim_data_call"), null),
                () -> shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork())),
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)));
        for (int i = 0; i < watchers.size(); i++) {
            // Even indexes switch to one operator and odd ones switch back, so a signal the
            // activity ignored would leave the previous tweak and fail its assertion.
            boolean maldives = i % 2 == 0;
            sim(main, maldives ? "47201" : "42001", maldives ? "Ooredoo" : "Jawwy");
            watchers.get(i).run();
            host.pump();
            assertEquals("watcher " + i, maldives ? "Ooredoo Maldives" : "Jawwy Social", shown(main.tweakView));
        }

        // Mobily has no tweak, the other SIM's Jawwy has.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        // Subscription 1 is the data SIM and its carrier has no tweak, while subscription 2's
        // does, so the notice asks to switch.
        sim(main, "42003", "Mobily");
        subs.setActiveSubscriptionInfos(sub(1, "Mobily"), sub(2, "Jawwy"));
        host.pump();
        TextView notice = main.findViewById(R.id.notice);
        assertEquals("Switch data SIM", notice.getText().toString());
        // Only subscription 1 is active now, so no SIM fits and the notice lists the supported
        // carriers instead.
        sim(main, "42005", "Mobily");
        subs.setActiveSubscriptionInfos(sub(1, "Mobily"));
        host.pump();
        assertEquals("SIMs not supported. Get a Jawwy or Mobily SIM for free data.", notice.getText().toString());
        assertEquals(View.VISIBLE, notice.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, notice.getVisibility());

        // Connected on 42001, the brand in use is learned for it.
        sim(main, "42001", "Jawwy");
        subs.setActiveSubscriptionInfos(sub(1, "Jawwy"));
        host.pump();
        host.connect(main);
        // The key is brand_ plus the operator code, and the value is the lower-cased carrier in
        // use.
        assertEquals("jawwy", host.prefs().getString("brand_42001", ""));
    }

    /**
     * With Random selected and an unmetered network, probing fills healthList with three results
     * sorted by ms, and the first one is shown. Once the user picks Random in the sheet, a pause
     * and resume must leave that choice alone.
     */
    @Test
    public void fastestServerIsChosenUnlessTheUserChoseOne() throws Exception {
        start();
        // Probes return nothing on a metered network (probesAreCached checks this), so the active
        // network is marked unmetered first.
        unmetered();
        // SNI Tunnel (mode 4): each probe times a TLS handshake with the tweak's SNI
        host.prefs().edit().putString("server_name", "Random").putString("tweak_name", "SNI Tunnel").commit();
        MainActivity main = open("", "");
        host.until("probes", () -> !main.healthList.isEmpty());
        // The test VPN server logs the SNI of each handshake, so this line shows the probe used
        // the tweak's SNI.
        assertTrue(host.vpnServer.log.contains("tls sni sni.example"));
        List<?> health = main.healthList;
        assertEquals(3, health.size());
        // Each ms is at most the next one's, so the list runs fastest first.
        for (int i = 1; i < health.size(); i++) {
            assertTrue(((PingResult) health.get(i - 1)).ms <= ((PingResult) health.get(i)).ms);
        }
        assertEquals(((PingResult) health.get(0)).name, shown(main.serverView));

        // Once the user picks a server, probing leaves the choice alone.
        row(sheet(main.serverView), "Random").performClick();
        // Pause and resume rerun the activity's start-up path; the manual choice must survive it.
        controller.pause().resume();
        host.pump();
        assertEquals("Random", shown(main.serverView));
    }

    /**
     * A blob that is not JSON gives an empty list rather than an exception. Once real lists are
     * stored, the row at index 8 has no icon and gets iconRes 0. No servers run here, so port 7 is
     * only written into the stored lists and never contacted.
     */
    @Test
    public void anInvalidBlobGivesNoRowsAndARowWithoutIconNone() throws Exception {
        host.prefs().edit().putString("tweak_blob", "not json").commit();
        assertTrue(AppHelpers.tweaks(host.app).isEmpty());
        host.storeLists(7);
        ProfileItem legacy = AppHelpers.tweaks(host.app).get(8);
        assertEquals("Legacy Route", legacy.name);
        assertEquals(0, legacy.iconRes);
    }

    /**
     * The activity is built without setup(), and loadLists fills tweaks and servers straight from
     * the stored lists. countryCodes gives all first, then the codes in list order. Unlocking the
     * tag any:legacy makes Legacy Route show under MV. Under SA, the added Node 7 and Random DE
     * stay but Germany 2 does not. Under DE all three show with Germany 1, so their lower-case de
     * matches DE.
     */
    @Test
    public void filtersKeepUntaggedRowsAndOpenSectionsShowTheirHiddenRows() throws Exception {
        host.storeLists(7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.loadLists();
        assertEquals(Arrays.asList("all", "SA", "MV"), MainActivity.countryCodes(main.tweaks));
        main.tweakFilter = "MV";
        main.unlockedTags.add("any:legacy");
        main.filterTweaks();
        assertEquals(Arrays.asList("SNI Tunnel", "Direct TCP", "UDP Tunnel", "Premium Gateway", "Legacy Route",
                "Ooredoo Maldives"), names(main.visibleTweaks));

        main.servers.add(item("Node 7", "de"));
        main.servers.add(item("Germany 2", "de"));
        main.servers.add(item("Random DE", "de"));
        main.serverFilter = "SA";
        main.filterServers();
        assertEquals(Arrays.asList("Random", "Saudi Arabia 1", "Node 7", "Random DE"), names(main.visibleServers));
        main.serverFilter = "DE";
        main.filterServers();
        assertEquals(Arrays.asList("Random", "Germany 1", "Node 7", "Germany 2", "Random DE"), names(main.visibleServers));
    }

    /**
     * Size along the orientation minus the end padding: for 0, 1080 − 24 right = 1056; for 1, 1920
     * − 30 bottom = 1890. Start padding does not enter.
     */
    @Test
    public void endAfterPaddingIsTheSizeLessTheEndPadding() {
        View view = new View(host.app);
        view.setPadding(10, 20, 24, 30);
        LayoutManager layout = new LayoutManager(view);
        layout.width = 1080;
        layout.height = 1920;
        assertEquals(1056, new OrientationHelper(layout, 0).getEndAfterPadding());
        assertEquals(1890, new OrientationHelper(layout, 1).getEndAfterPadding());
    }

    /**
     * Two results with equal fields and a null host must be equal and hash alike, so the set keeps
     * one.
     */
    @Test
    public void probeResultsWithoutAHostGoIntoASet() {
        Set<PingResult> results = new HashSet<>(Arrays.asList(new PingResult(0, "Random", null, -1), new PingResult(0, "Random", null, -1)));
        assertEquals(1, results.size());
    }

    /**
     * A row matches on the carrier, and the country compares case-insensitively (sa matches SA,
     * giving index 2). With no country match, the untagged row (1) is used. An empty country takes
     * the first match (0). -1 means no row matches the carrier.
     */
    @Test
    public void findTweakTriesTheCountryThenUntaggedRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.tweaks.addAll(Arrays.asList(item("Zain KW", "KW"), item("Zain", ""), item("Zain SA", "sa")));
        assertEquals(2, main.findTweak("zain", "SA"));
        assertEquals(1, main.findTweak("zain", "BH"));
        assertEquals(0, main.findTweak("zain", ""));
        assertEquals(-1, main.findTweak("mobily", "SA"));
    }

    /**
     * The tag is the note after the colon, or the whole note without one. The carrier matches it
     * case-insensitively when equal or when extended after a hyphen. A shorter carrier, or one
     * with extra letters (dux for du), fails, and expandable rows never match.
     */
    @Test
    public void carrierMatchesTheNoteSuffixOrTheName() {
        ProfileItem jawwy = item("Social", "");
        jawwy.note = "sa:jawwy";
        assertTrue(MainActivity.matchesCarrier(jawwy, "Jawwy"));
        assertTrue(MainActivity.matchesCarrier(jawwy, "jawwy-5g"));
        assertFalse(MainActivity.matchesCarrier(jawwy, "j"));
        ProfileItem du = item("Dubai", "");
        du.note = "ae:du";
        assertTrue(MainActivity.matchesCarrier(du, "du"));
        assertFalse(MainActivity.matchesCarrier(du, "dux"));
        ProfileItem stc = item("STC Free", "");
        stc.note = "stc";
        assertTrue(MainActivity.matchesCarrier(stc, "STC"));
        assertFalse(MainActivity.matchesCarrier(stc, "st"));
        stc.expandable = true;
        assertFalse(MainActivity.matchesCarrier(stc, "STC"));
    }

    /**
     * Before the network is unmetered, a probe returns an empty list. After that, three results
     * are cached, and the same list object comes back while lastFetchTime is 299000 ms old but not
     * at 300000. Removing a server or changing custom_sni changes the key, so a new list is built:
     * two results once index 3 is gone.
     */
    @Test
    public void probesAreCachedByTheirKeyForFiveMinutes() throws Exception {
        host.startServers();
        host.storeLists(host.vpnServer.port());
        ArrayList<ProfileItem> servers = AppHelpers.servers(host.app);
        JSONObject tweak = AppHelpers.tweaks(host.app).get(1).config;
        assertTrue(probe(servers, tweak).isEmpty());
        unmetered();
        List<Object> first = probe(servers, tweak);
        assertEquals(3, first.size());
        assertSame(first, probe(servers, tweak));
        ServerListCache.INSTANCE.setLastFetchTime(System.currentTimeMillis() - 299_000L);
        assertSame(first, probe(servers, tweak));
        ServerListCache.INSTANCE.setLastFetchTime(System.currentTimeMillis() - 300_000L);
        assertNotSame(first, probe(servers, tweak));
        servers.remove(3);
        List<Object> two = probe(servers, tweak);
        assertEquals(2, two.size());
        tweak.put("custom_sni", "other.example");
        assertNotSame(two, probe(servers, tweak));
    }

    /**
     * The lists are stored with the VPN server's port, so probes and connects reach the test
     * server; that server must be started first.
     */
    private void start() throws Exception {
        host.startServers().bindVpnService();
        host.saveAccount("demo", "secret");
        host.storeLists(host.vpnServer.port());
    }

    /**
     * The SIM is set on the not-yet-created activity so start-up already reads that operator;
     * pump() then runs what start-up posted. An empty operator stands for no SIM operator.
     */
    private MainActivity open(String operator, String name) {
        controller = Robolectric.buildActivity(MainActivity.class);
        sim(controller.get(), operator, name);
        controller.setup();
        host.pump();
        return controller.get();
    }

    // Waits until no request is left, then runs what they posted.
    private void settle() throws InterruptedException {
        // Reads the app's client through its provider, so this is the dispatcher the activity's
        // requests go through.
        OkHttpClient client = (OkHttpClient) ApiClient.httpClientProvider.getValue();
        host.until("requests", () -> client.dispatcher().runningCallsCount() == 0);
        host.pump();
    }

    /**
     * Marks the app's active network NOT_METERED, the condition under which probing returns
     * results.
     */
    private void unmetered() {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Calls the suspend fetchServers from Java by handing it runBlocking's continuation; the
     * result is the cached or freshly probed list, returned untyped.
     */
    @SuppressWarnings("unchecked")
    private List<Object> probe(ArrayList<ProfileItem> servers, JSONObject tweak) throws Exception {
        return (List<Object>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> ServerListCache.INSTANCE.fetchServers(host.app, servers, tweak, done));
    }

    private static ShadowTelephonyManager phone(Activity activity) {
        return shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    private static void sim(Activity activity, String operator, String name) {
        phone(activity).setSimOperator(operator);
        phone(activity).setSimOperatorName(name);
    }

    /**
     * Every subscription gets country sa, so only the id and the carrier differ between them.
     */
    private static SubscriptionInfo sub(int id, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setCountryIso("sa").setCarrierName(carrier)
                .buildSubscriptionInfo();
    }

    /**
     * The note is any: plus the lower-cased first word of the name, so Node 7 gets any:node.
     */
    private static ProfileItem item(String name, String country) {
        ProfileItem item = new ProfileItem();
        item.name = name;
        item.country = country;
        item.note = "any:" + name.split(" ")[0].toLowerCase(Locale.ROOT);
        return item;
    }

    private static String shown(View row) {
        return ((TextView) row.findViewById(R.id.row_name)).getText().toString();
    }

    /**
     * Assumes the click opened a dialog and that, after pump(), the latest dialog is that sheet.
     */
    private RecyclerView sheet(View row) {
        row.performClick();
        host.pump();
        return ShadowDialog.getLatestDialog().findViewById(R.id.sheet_server_list);
    }

    private static Spinner spinner() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.country_spinner);
    }

    /**
     * Lays the view out at 1000x4000 so RecyclerView attaches a child per row; without a layout
     * pass getChildCount would be zero. Only attached children are read, in display order.
     */
    private static List<String> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    /**
     * A name not shown gives index -1, and getChildAt then returns null.
     */
    private static View row(RecyclerView rv, String name) {
        return rv.getChildAt(rows(rv).indexOf(name));
    }

    private static List<String> names(List<ProfileItem> items) {
        List<String> names = new ArrayList<>();
        for (ProfileItem item : items) {
            names.add(item.name);
        }
        return names;
    }
}
