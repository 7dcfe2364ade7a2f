package com.pelrovik.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji2.text.AppHelpers;
import androidx.emoji2.text.TextFormat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import app.vpn.ApiClient;
import app.vpn.CarrierInfo;
import app.vpn.DataSettingObserver;
import app.vpn.DataSubscriptionCallback;
import app.vpn.DataSubscriptionListener;
import app.vpn.HostCache;
import app.vpn.ItemAdapter;
import app.vpn.MainStateCallback;
import app.vpn.MainActivityTask;
import app.vpn.MainMenuClickListener;
import app.vpn.NetworkAvailableCallback;
import app.vpn.PingResult;
import app.vpn.PreferenceProvider;
import app.vpn.ProfileItem;
import app.vpn.ServerPicker;
import app.vpn.ServerProbeJob;
import app.vpn.SessionState;
import app.vpn.SpinnerSelectionListener;
import app.vpn.SubscriptionsChangedListener;
import app.vpn.TrafficStallMonitor;
import app.vpn.UpdateCallback;
import app.vpn.VpnController;

import background.ReportSender;

import com.pelrovik.boltnetvpn.Encryption;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import callbacks.ActionCallback;

import common.UiRunnable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

import support.DelayedTask;

public final class MainActivity extends AppCompatActivity implements UDPTunnelStatus.TunnelStateListener {

    public static final int DEFAULT_MODE = 0;
    public VpnController vpnHelper;
    public ItemAdapter tweakAdapter;
    public ItemAdapter serverAdapter;
    public boolean lockFailed;
    public int failoverCount;
    public long connectStartedAt;
    public boolean reportSent;
    public boolean coldStart;
    public SubscriptionsChangedListener subscriptionListener;
    public boolean connectTimedOut;
    public int decoyRolls;
    public boolean failoverPending;
    public long connectedAt;
    public long stalledSince;
    public Object activeDataWatcher;
    public DataSettingObserver dataSettingObserver;
    public NetworkAvailableCallback networkCallback;
    public DelayedTask pendingPoll;
    public String tweakFilter;
    public String serverFilter;
    public ImageView lockView;
    public View tweakView;
    public View serverView;
    public final Lazy prefsHolder;
    public ArrayList<ProfileItem> tweaks;
    public ArrayList<ProfileItem> servers;
    public final ArrayList<ProfileItem> visibleTweaks;
    public final ArrayList<ProfileItem> visibleServers;
    public final LinkedHashSet unlockedTags;
    public String lockIcon;
    public List healthList;
    public final LinkedHashSet triedServers;
    public final int maxFailovers;
    public final long connectTimeoutMs;
    public int lastTweakIndex;
    public final int maxDecoyRolls;
    public final long stallCheckDelayMs;
    public final long stallTimeoutMs;
    public long lastByteCount;
    public final LinkedHashSet triedBrands;
    public String lastCarrier;
    public List tweakCountries;
    public List serverCountries;
    public final MainActivityTask connectRunnable;
    public final MainActivityTask timeoutRunnable;
    public final MainActivityTask failRunnable;
    public final MainActivityTask openVpnTimeoutRunnable;
    public final TrafficStallMonitor stallMonitor;

    public MainActivity() {
        prefsHolder = LazyKt.lazy(new PreferenceProvider(this, 0));
        tweaks = new ArrayList<>();
        servers = new ArrayList<>();
        visibleTweaks = new ArrayList<>();
        visibleServers = new ArrayList<>();
        unlockedTags = new LinkedHashSet<>();
        lockIcon = "";
        healthList = Collections.emptyList();
        triedServers = new LinkedHashSet<>();
        maxFailovers = 4;
        connectTimeoutMs = 45000L;
        lastTweakIndex = -1;
        maxDecoyRolls = 2;
        stallCheckDelayMs = 5000L;
        stallTimeoutMs = 25000L;
        lastByteCount = -1L;
        triedBrands = new LinkedHashSet<>();
        lastCarrier = "";
        tweakCountries = Collections.emptyList();
        serverCountries = Collections.emptyList();
        connectRunnable = new MainActivityTask(this, 0);
        timeoutRunnable = new MainActivityTask(this, 1);
        failRunnable = new MainActivityTask(this, 2);
        openVpnTimeoutRunnable = new MainActivityTask(this, 3);
        stallMonitor = new TrafficStallMonitor(this);
    }

    // Maps an operator name to the short brand key used by the tweak list.
    public static String carrierBrand(String operatorName) {
        String name = operatorName.toLowerCase(Locale.US);
        if (isBlank(name)) {
            return "";
        }
        if (name.contains("jawwy")) {
            return "jawwy";
        }
        if (name.contains("stc")) {
            return "stc";
        }
        if (name.contains("mobily")) {
            return "mobily";
        }
        if (name.contains("zain")) {
            return "zain";
        }
        if (name.contains("salam")) {
            return "salam";
        }
        if (name.contains("lebara")) {
            return "lebara";
        }
        if (name.contains("virgin")) {
            return "virgin";
        }
        if (name.contains("red bull") || name.contains("redbull")) {
            return "red bull";
        }
        if (name.contains("friendi")) {
            return "friendi";
        }
        if (name.contains("etisalat") || name.contains("e&")) {
            return "etisalat";
        }
        if (name.contains("dhiraagu") || name.contains("dhiragoo")) {
            return "dhiraagu";
        }
        if (name.contains("ooredoo")) {
            return "ooredoo";
        }
        if (name.startsWith("du")) {
            return "du";
        }
        int space = name.indexOf(' ');
        return space < 0 ? name : name.substring(0, space);
    }

    public static ArrayList countryCodes(ArrayList list) {
        ArrayList codes = new ArrayList<>(Arrays.asList("all"));
        for (Object item : list) {
            String code = ((ProfileItem) item).country.toUpperCase(Locale.US);
            if (code.length() > 0 && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    public static boolean matchesCountry(ProfileItem profile, String country) {
        if (!country.equals("all")) {
            String code = profile.country.toUpperCase(Locale.US);
            if (code.length() != 0 && !code.equals(country)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matchesCarrier(ProfileItem profile, String carrier) {
        if (!profile.expandable) {
            String wanted = normalize(carrier);
            if (wanted.length() >= 2) {
                String tag = profile.note;
                int colon = tag.indexOf(':');
                String suffix;
                if (colon == -1) {
                    suffix = "";
                } else {
                    suffix = tag.substring(colon + 1);
                }
                String tagCarrier = normalize(suffix);
                if (tagCarrier.length() > 0
                        && (tagCarrier.contains(wanted) || tagCarrier.length() >= 3 && wanted.contains(tagCarrier))
                        || wanted.length() >= 3 && normalize(profile.name).contains(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void bindProfile(View view, ProfileItem profile) {
        ImageView icon = view.findViewById(R.id.row_icon);
        int iconRes = profile.iconRes;
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.row_name)).setText(TextFormat.display(profile.name));
        TextView description = view.findViewById(R.id.description);
        description.setText(profile.description);
        description.setVisibility(!isBlank(profile.description) ? View.VISIBLE : View.GONE);
    }

    public static String normalize(String value) {
        String lower = value.toLowerCase(Locale.US);
        StringBuilder builder = new StringBuilder();
        int length = lower.length();
        for (int index = 0; index < length; index++) {
            char charAt = lower.charAt(index);
            if (Character.isLetterOrDigit(charAt)) {
                builder.append(charAt);
            }
        }
        return builder.toString();
    }

    public static final void onDataSimChanged(MainActivity activity, String reason) {
        if (!activity.vpnHelper.isActive()) {
            String operator = CarrierInfo.dataOperator(activity);
            if (operator.length() <= 0 || !operator.equals(activity.lastCarrier)) {
                Log.i("Apex", "data SIM changed (" + reason + "): " + CarrierInfo.describe(activity));
                activity.prefs().edit().remove("tweak_manual").remove("server_manual").apply();
                activity.coldStart = true;
                activity.failoverCount = 0;
                activity.triedBrands.clear();
                activity.triedServers.clear();
                activity.decoyRolls = 0;
                activity.autoSelectTweak();
                activity.refreshSelection();
                SessionState.startMark = 0L;
                activity.probeServers();
                AppHelpers.fetchLists(activity, new MainStateCallback(activity, 4));
            }
        }
    }

    public static List brandsFor(String operator) {
        if (operator.equals("42001")) {
            return Arrays.asList("jawwy", "stc");
        }
        return Collections.emptyList();
    }

    public final void filterTweaks() {
        String filter = tweakFilter;
        if (filter == null) {
            filter = "all";
        }
        ArrayList visible = visibleTweaks;
        visible.clear();
        for (Object item : tweaks) {
            ProfileItem profile = (ProfileItem) item;
            if (matchesCountry(profile, filter)) {
                Set tags = unlockedTags;
                if (profile.expandable) {
                    profile.expanded = tags.contains(profile.note);
                }
                if (profile.hidden && !tags.contains(profile.note)) {
                    continue;
                }
                visible.add(profile);
            }
        }
    }

    public final void onConnected() {
        setLockIcon("icon_lock_connected", false);
        lockView.removeCallbacks(stallMonitor);
        lastByteCount = -1L;
        connectedAt = SystemClock.elapsedRealtime();
        stalledSince = 0L;
        lockView.postDelayed(stallMonitor, stallCheckDelayMs);
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("apex", MODE_PRIVATE);
            sharedPreferences.edit().remove("ui_want_at").apply();
        } catch (Throwable ignored) {
        }
        ApexWidget.refresh(this);
        AppHelpers.fetchLists(this, new MainStateCallback(this, 2));
    }

    public final void showConnecting() {
        lockView.removeCallbacks(failRunnable);
        lockFailed = false;
        setLockIcon("icon_lock_connecting", false);
    }

    public final void onDisconnected() {
        lockView.removeCallbacks(stallMonitor);
        if (!failoverPending) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("apex", MODE_PRIVATE);
                sharedPreferences.edit().remove("ui_want_at").apply();
            } catch (Throwable ignored) {
            }
            ApexWidget.refresh(this);
        }
        if (lockFailed) {
            return;
        }
        setLockIcon("icon_lock_connecting".equals(lockIcon) ? "icon_lock_reopen" : "icon_lock_open", false);
    }

    // Reconnects through another edge of the tweak's proxy host while rolls are left.
    public final boolean tryDecoyRoll() {
        if (decoyRolls < maxDecoyRolls) {
            ProfileItem tweak = (ProfileItem) itemAt(tweaks, tweakIndex());
            String host;
            JSONObject config;
            if (tweak == null || (config = tweak.config) == null || (host = config.optString("proxy_host", "")) == null) {
                host = "";
            }
            int edges = HostCache.countResolved(host);
            if (edges > 1) {
                HashMap counts = HostCache.roundRobinIndex;
                int count;
                synchronized (counts) {
                    Integer previous = (Integer) counts.get(host);
                    count = (previous != null ? previous.intValue() : 0) + 1;
                    counts.put(host, count);
                }
                if (Math.floorMod(count, edges) != 0) {
                    Log.i("Apex",
                            "decoy roll " + ++decoyRolls + "/" + maxDecoyRolls + ": " + host + " -> "
                            + HostCache.nextAddress(host) + " of " + HostCache.countResolved(host) + " edges");
                    vpnHelper.disconnect();
                    failoverPending = true;
                    lockView.postDelayed(new MainActivityTask(this, 6), 600L);
                    return true;
                }
            }
        }
        return false;
    }

    // Moves to the next untried server, preferring measured ones, then health order.
    public final void failover() {
        int count = failoverCount;
        int budget = maxFailovers;
        if (count >= budget) {
            Log.i("Apex", "failover budget spent after " + count + " servers");
            return;
        }
        Set tried = triedServers;
        tried.add(serverIndex());
        PingResult next = null;
        for (Object item : healthList) {
            PingResult result = (PingResult) item;
            int index = result.index;
            if (result.ms < 0L || tried.contains(index)) {
                continue;
            }
            if (index >= 0 && index < servers.size()) {
                next = result;
                break;
            }
        }
        Integer target = null;
        if (next == null) {
            for (int index = 0; index <= servers.size() - 1; index++) {
                if (tried.contains(index) || index == serverIndex()) {
                    continue;
                }
                if (!ServerPicker.isUsableServer((ProfileItem) servers.get(index))) {
                    continue;
                }
                target = index;
                break;
            }
        } else {
            target = next.index;
        }
        if (target != null) {
            int index = target;
            int attempt = ++failoverCount;
            ProfileItem server = (ProfileItem) itemAt(servers, index);
            String name;
            if (server == null || (name = server.name) == null) {
                name = String.valueOf(index);
            }
            PingResult measured = null;
            for (Object item : healthList) {
                if (((PingResult) item).index == index) {
                    measured = (PingResult) item;
                    break;
                }
            }
            String detail;
            if (measured != null) {
                detail = " (" + measured.ms + "ms measured)";
            } else {
                detail = " (unmeasured, health order)";
            }
            Log.i("Apex", "failover " + attempt + "/" + budget + " to " + name + detail);
            selectServer(index, false);
            refreshSelection();
            vpnHelper.disconnect();
            SessionState.startMark = 0L;
            failoverPending = true;
            lockView.postDelayed(new MainActivityTask(this, 5), 600L);
            return;
        }
        Log.i("Apex", "no untried server left");
    }

    public final boolean brandFailover() {
        List brands = brandsFor(CarrierInfo.dataOperator(this));
        if (!brands.isEmpty()) {
            String current = brandOf((ProfileItem) itemAt(tweaks, tweakIndex()));
            Set tried = triedBrands;
            if (current != null) {
                tried.add(current);
            }
            String next = null;
            for (Object brand : brands) {
                if (!tried.contains(brand)) {
                    next = (String) brand;
                    break;
                }
            }
            if (next == null) {
                return false;
            }
            tried.add(next);
            int index = findTweak(next, CarrierInfo.dataCountry(this));
            if (index < 0) {
                return false;
            }
            Log.i("Apex", "brand failover -> " + next + ": " + ((ProfileItem) tweaks.get(index)).name);
            selectTweak(index, false);
            prefs().edit().putString("tweak_carrier", next).apply();
            refreshSelection();
            vpnHelper.disconnect();
            failoverPending = true;
            lockView.postDelayed(new MainActivityTask(this, 4), 600L);
            return true;
        }
        return false;
    }

    public final AlertDialog showDialog(View content) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.ApexDialog).setView(content).create();
        dialog.show();
        Window window = dialog.getWindow();
        AppHelpers.applyWindowLook(window != null ? window.getDecorView() : null);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setDimAmount(0.0F);
        }
        return dialog;
    }

    public final SharedPreferences prefs() {
        return (SharedPreferences) prefsHolder.getValue();
    }

    // Country-tagged tweaks are matched by country first, then untagged ones.
    public final int findTweak(String carrier, String country) {
        if (country.length() > 0) {
            boolean tagged = false;
            for (Object item : tweaks) {
                if (((ProfileItem) item).country.length() > 0) {
                    tagged = true;
                    break;
                }
            }
            if (tagged) {
                for (int index = 0; index < tweaks.size(); index++) {
                    ProfileItem profile = (ProfileItem) tweaks.get(index);
                    if (matchesCarrier(profile, carrier) && profile.country.equalsIgnoreCase(country)) {
                        return index;
                    }
                }
                for (int index = 0; index < tweaks.size(); index++) {
                    ProfileItem profile = (ProfileItem) tweaks.get(index);
                    if (matchesCarrier(profile, carrier) && profile.country.length() == 0) {
                        return index;
                    }
                }
                return -1;
            }
        }
        for (int index = 0; index < tweaks.size(); index++) {
            if (matchesCarrier((ProfileItem) tweaks.get(index), carrier)) {
                return index;
            }
        }
        return -1;
    }

    public final void learnBrand() {
        String operator = CarrierInfo.dataOperator(this);
        if (!brandsFor(operator).isEmpty()) {
            String brand = brandOf((ProfileItem) itemAt(tweaks, tweakIndex()));
            if (brand != null && !learnedBrand(operator).equals(brand)) {
                prefs().edit().putString("brand_".concat(operator), brand).putString("tweak_carrier", brand).apply();
                Log.i("Apex", "learned brand for " + operator + ": " + brand);
            }
        }
    }

    public final String learnedBrand(String operator) {
        if (operator.length() != 0) {
            String stored = prefs().getString("brand_".concat(operator), "");
            if (stored != null) {
                return stored;
            }
        }
        return "";
    }

    public final void loadLists() {
        tweaks = AppHelpers.tweaks(this);
        servers = AppHelpers.servers(this);
    }

    public final String password() {
        String stored = prefs().getString("pass", "");
        if (stored != null) {
            return trimBlank(stored);
        }
        return "";
    }

    public final void setLockIcon(String icon, boolean force) {
        if (force || !icon.equals(lockIcon)) {
            lockIcon = icon;
            int identifier = getResources().getIdentifier(icon, "drawable", getPackageName());
            if (identifier != 0) {
                lockView.setImageResource(identifier);
                Drawable drawable = lockView.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            }
        }
    }

    public final void selectServer(int index, boolean manual) {
        ProfileItem server = (ProfileItem) itemAt(servers, index);
        if (server == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit().putInt("server_index", index).putString("server_name", server.name);
        if (manual) {
            editor.putBoolean("server_manual", true);
        }
        editor.apply();
    }

    public final void selectTweak(int index, boolean manual) {
        ProfileItem tweak = (ProfileItem) itemAt(tweaks, index);
        if (tweak == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit().putInt("tweak_index", index).putString("tweak_name", tweak.name);
        if (manual) {
            SharedPreferences.Editor manualEditor = editor.putBoolean("tweak_manual", true);
            String brand = brandOf(tweak);
            manualEditor.putString("tweak_carrier", brand == null ? carrierBrand(CarrierInfo.operatorName(this)) : brand);
        }
        editor.apply();
    }

    // Sends one server report and one connection report per connect attempt.
    public final void sendReport(String reason, boolean ok) {
        try {
            if (!reportSent) {
                reportSent = true;
                ProfileItem server = (ProfileItem) itemAt(servers, serverIndex());
                if (server != null) {
                    ProfileItem tweak = (ProfileItem) itemAt(tweaks, tweakIndex());
                    JSONObject config;
                    if (tweak != null) {
                        config = tweak.config;
                    } else {
                        config = null;
                    }
                    String host;
                    if (config == null || (host = config.optString("proxy_host")) == null) {
                        host = "";
                    }
                    if (isBlank(host)) {
                        host = server.config.optString("server_host", "");
                    }
                    if (!isBlank(host) && !host.equals("-1")) {
                        long elapsed = 0L;
                        if (connectStartedAt > 0L) {
                            elapsed = System.currentTimeMillis() - connectStartedAt;
                        }
                        String tweakName;
                        if (tweak == null || (tweakName = tweak.name) == null) {
                            tweakName = "";
                        }
                        JSONObject serverReport = new JSONObject().put("host", host).put("op", CarrierInfo.dataOperator(this))
                                .put("tweak", tweakName).put("ok", ok).put("ms", elapsed);
                        ApiClient.post(serverReport, "/api/server-report");
                        TelephonyManager manager = CarrierInfo.telephony(this);
                        int dbm = 0;
                        int level = -1;
                        Triple signal;
                        if (manager == null) {
                            signal = new Triple<>(0, -1, "");
                        } else {
                            try {
                                CellSignalStrength strength = null;
                                SignalStrength signalStrength = manager.getSignalStrength();
                                if (signalStrength != null) {
                                    List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                                    if (cellSignalStrengths != null && !cellSignalStrengths.isEmpty()) {
                                        strength = cellSignalStrengths.get(0);
                                    }
                                }
                                if (strength != null) {
                                    dbm = strength.getDbm();
                                    level = strength.getLevel();
                                }
                            } catch (Throwable ignored) {
                            }
                            String net;
                            try {
                                int dataNetworkType = manager.getDataNetworkType();
                                if (dataNetworkType == TelephonyManager.NETWORK_TYPE_GPRS
                                        || dataNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                                    net = "2g";
                                } else if (dataNetworkType == TelephonyManager.NETWORK_TYPE_UMTS
                                        || dataNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA
                                        || dataNetworkType == TelephonyManager.NETWORK_TYPE_HSPA) {
                                    net = "3g";
                                } else if (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                                    net = "lte";
                                } else if (dataNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                                    net = "3g";
                                } else {
                                    net = dataNetworkType != TelephonyManager.NETWORK_TYPE_NR ? "cell" : "nr";
                                }
                            } catch (Throwable ignored) {
                                net = "";
                            }
                            signal = new Triple<>(dbm, level, net);
                        }
                        int rssi = ((Number) signal.getFirst()).intValue();
                        int signalLevel = ((Number) signal.getSecond()).intValue();
                        String tweakLabel;
                        if (tweak == null || (tweakLabel = tweak.name) == null) {
                            tweakLabel = "";
                        }
                        String kind = "free";
                        if (!containsIgnoreCase(tweakLabel, "free")) {
                            kind = !containsIgnoreCase(tweakLabel, "test") && !containsIgnoreCase(tweakLabel, "v2ray")
                                    && !containsIgnoreCase(tweakLabel, "location ip") && !isBlank(tweakLabel) ? "package" : "";
                        }
                        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
                        if (androidId == null) {
                            androidId = "";
                        }
                        String device;
                        try {
                            if (isBlank(androidId)) {
                                device = "";
                            } else {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] hash = digest.digest(androidId.getBytes(StandardCharsets.UTF_8));
                                StringBuilder hex = new StringBuilder();
                                for (byte value : hash) {
                                    hex.append(String.format("%02x", value));
                                }
                                device = hex.substring(0, Math.min(16, hex.length()));
                            }
                        } catch (Throwable ignored) {
                            device = "";
                        }
                        String user = prefs().getString("user", "");
                        JSONObject connReport = new JSONObject().put("user", user != null ? user : "").put("device", device)
                                .put("op", CarrierInfo.dataOperator(this));
                        String brand = learnedBrand(CarrierInfo.dataOperator(this));
                        JSONObject fullReport = connReport
                                .put("carrier", brand.length() <= 0 ? carrierBrand(CarrierInfo.operatorName(this)) : brand)
                                .put("country", CarrierInfo.dataCountry(this)).put("net", signal.getThird()).put("rssi", rssi)
                                .put("level", signalLevel).put("tweak", tweakLabel).put("kind", kind).put("server", server.name)
                                .put("ok", ok).put("reason", reason).put("connect_ms", elapsed).put("ver", "2.06");
                        if (ok) {
                            new Thread(new ReportSender(this, fullReport)).start();
                        } else {
                            ApiClient.post(fullReport, "/api/conn-report");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final int serverIndex() {
        int index = ServerPicker.selectServerIndex(this, servers);
        if (!servers.isEmpty()) {
            String stored = prefs().getString("server_name", "");
            String name = stored != null ? stored : "";
            ProfileItem server = (ProfileItem) itemAt(servers, index);
            if (!name.equals(server != null ? server.name : null)) {
                selectServer(index, false);
            }
        }
        return index;
    }

    public final void setupCountrySpinner(View view, List codes, String selected, Function1 onSelected) {
        Spinner spinner = view.findViewById(R.id.country_spinner);
        if (spinner == null) {
            return;
        }
        ArrayList labels = new ArrayList<>(codes.size());
        for (Object item : codes) {
            String code = (String) item;
            if (code == null) {
                code = "";
            }
            String label = code.toUpperCase(Locale.US);
            switch (label) {
                case "AE":
                    label = "UAE";
                    break;
                case "BD":
                    label = "Bangladesh";
                    break;
                case "CA":
                    label = "Canada";
                    break;
                case "DE":
                    label = "Germany";
                    break;
                case "FI":
                    label = "Finland";
                    break;
                case "FR":
                    label = "France";
                    break;
                case "GB":
                    label = "United Kingdom";
                    break;
                case "KW":
                    label = "Kuwait";
                    break;
                case "MV":
                    label = "Maldives";
                    break;
                case "MY":
                    label = "Malaysia";
                    break;
                case "NL":
                    label = "Netherlands";
                    break;
                case "SA":
                    label = "Saudi Arabia";
                    break;
                case "SG":
                    label = "Singapore";
                    break;
                case "US":
                    label = "United States";
                    break;
                case "ALL":
                    label = "All Countries";
                    break;
                case "all":
                    label = "All Countries";
                    break;
                default:
                    break;
            }
            labels.add(label);
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int position = codes.indexOf(selected);
        spinner.setSelection(position < 0 ? 0 : position);
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(codes, onSelected));
    }

    public final void connect() {
        boolean wasFailover = failoverPending;
        Boolean granted = null;
        lockView.removeCallbacks(failRunnable);
        lockView.removeCallbacks(openVpnTimeoutRunnable);
        failoverPending = false;
        if (!wasFailover || !connectTimedOut) {
            if (!wasFailover) {
                connectTimedOut = false;
                lastTweakIndex = tweakIndex();
                lockView.removeCallbacks(timeoutRunnable);
                lockView.postDelayed(timeoutRunnable, connectTimeoutMs);
            }
            connectStartedAt = System.currentTimeMillis();
            reportSent = false;
            lockFailed = false;
            ProfileItem tweak = (ProfileItem) itemAt(tweaks, tweakIndex());
            if (tweak != null) {
                JSONObject config = tweak.config;
                if (config != null) {
                    String host = config.optString("proxy_host", "");
                    if (host != null) {
                        HostCache.scheduleResolve(host);
                    }
                }
            }
            if (user().length() == 0 || password().length() == 0) {
                connectFailed("Sign in first.");
                return;
            }
            ProfileItem selected = (ProfileItem) itemAt(tweaks, tweakIndex());
            if (selected == null || selected.expandable || servers.isEmpty()) {
                connectFailed("No server list yet. Pull down the update and try again.");
                return;
            }
            showConnecting();
            if (selected.config.optInt("connection_mode", 0) == 6) {
                try {
                    UDPTunnel tunnel = vpnHelper.tunnel;
                    if (tunnel != null) {
                        String user = user();
                        String passwordHash = Encryption.md5(password());
                        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
                        tunnel.setAuthStr(String.format("%s:%s:%s", user, passwordHash, androidId != null ? androidId : ""));
                    }
                    VpnController helper = vpnHelper;
                    helper.started = true;
                    MainActivity activity = helper.activity;
                    Intent intent = VpnService.prepare(activity);
                    if (intent == null) {
                        granted = Boolean.TRUE;
                    } else {
                        try {
                            helper.launcher.launch(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "This device does not support the VPN service.", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (granted != null && granted) {
                        helper.started = false;
                        UDPTunnel startedTunnel = helper.tunnel;
                        if (startedTunnel != null) {
                            startedTunnel.start();
                        }
                    }
                } catch (Exception e) {
                    Log.i("Apex", "udp tunnel failed to start: " + e);
                    connectFailed("Could not start the tunnel.");
                    return;
                }
            } else {
                lockView.postDelayed(openVpnTimeoutRunnable, 28000L);
                VpnController helper = vpnHelper;
                helper.started = false;
                MainActivity activity = helper.activity;
                Intent intent = VpnService.prepare(activity);
                if (intent == null) {
                    granted = Boolean.TRUE;
                } else {
                    try {
                        helper.launcher.launch(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "This device does not support the VPN service.", Toast.LENGTH_LONG).show();
                    }
                }
                if (granted != null && granted) {
                    helper.connect();
                }
            }
        }
    }

    public final int tweakIndex() {
        int index = ServerPicker.selectTweakIndex(this, tweaks);
        if (!tweaks.isEmpty()) {
            String stored = prefs().getString("tweak_name", "");
            String name = stored != null ? stored : "";
            ProfileItem tweak = (ProfileItem) itemAt(tweaks, index);
            if (!name.equals(tweak != null ? tweak.name : null)) {
                selectTweak(index, false);
            }
        }
        return index;
    }

    public final String user() {
        String stored = prefs().getString("user", "");
        if (stored != null) {
            return trimBlank(stored);
        }
        return "";
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.lockView = findViewById(R.id.lock);
        this.tweakView = findViewById(R.id.tweak_row);
        this.serverView = findViewById(R.id.server_row);
        VpnController helper = new VpnController(this);
        vpnHelper = helper;
        helper.pendingProfile = new PreferenceProvider(this, 1);
        helper.profile = new PreferenceProvider(this, 2);
        helper.connectionInfo = new MainStateCallback(this, 5);
        bindService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND"), helper.eventHub,
                BIND_AUTO_CREATE);
        lockView.setOnClickListener(new MainMenuClickListener(this, 4));
        tweakView.setOnClickListener(new MainMenuClickListener(this, 0));
        serverView.setOnClickListener(new MainMenuClickListener(this, 1));
        findViewById(R.id.sign_out).setOnClickListener(new MainMenuClickListener(this, 2));
        coldStart = ApexApp.coldStart;
        ApexApp.coldStart = false;
        try {
            Log.i("Apex", "carriers seen: " + CarrierInfo.describe(this) + " cold=" + coldStart);
        } catch (Throwable ignored) {
        }
        loadLists();
        autoSelectTweak();
        refreshSelection();
        probeServers();
        onDisconnected();
        TextView versionView = findViewById(R.id.version_text);
        versionView.setOnClickListener(new MainMenuClickListener(this, 3));
        ActionCallback versionCallback = new ActionCallback(2, versionView);
        ApiClient.get("https://updates.example/av/version.json?t=" + System.currentTimeMillis(),
                new UpdateCallback(this, versionCallback));
        if (!prefs().getBoolean("battery_asked", false)) {
            try {
                PowerManager powerManager = getSystemService(PowerManager.class);
                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    prefs().edit().putBoolean("battery_asked", true).apply();
                    startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:" + getPackageName())));
                } else {
                    prefs().edit().putBoolean("battery_asked", true).apply();
                }
            } catch (Throwable e) {
                Log.i("Apex", "battery exemption prompt failed: " + e);
            }
        }
        AppHelpers.fetchLists(this, new MainStateCallback(this, 0));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        VpnController helper = vpnHelper;
        OpenVPNService service = helper.service;
        if (service != null) {
            service.client_detach(helper);
            helper.service = null;
        }
        helper.activity.unbindService(helper.eventHub);
    }

    @Override
    public final void onPause() {
        super.onPause();
        UDPTunnelStatus.rmvTunnelStateListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Window window = getWindow();
        AppHelpers.applyWindowLook(window != null ? window.getDecorView() : null);
        UDPTunnelStatus.addTunnelStateListener(this);
        autoSelectTweak();
        refreshSelection();
        probeServers();
        if (pendingPoll == null) {
            DelayedTask task = pendingPoll = new DelayedTask(13, this);
            lockView.postDelayed(task, 2000L);
        }
        if (subscriptionListener == null) {
            try {
                SubscriptionManager subscriptionManager = getSystemService(SubscriptionManager.class);
                SubscriptionsChangedListener listener = new SubscriptionsChangedListener(this);
                if (Build.VERSION.SDK_INT >= 30) {
                    if (subscriptionManager != null) {
                        subscriptionManager.addOnSubscriptionsChangedListener(getMainExecutor(), listener);
                    }
                } else if (subscriptionManager != null) {
                    subscriptionManager.addOnSubscriptionsChangedListener(listener);
                }
                subscriptionListener = listener;
            } catch (Throwable e) {
                Log.i("Apex", "no subscription watcher: " + e);
            }
        }
        if (activeDataWatcher == null) {
            try {
                TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 31 && telephonyManager != null) {
                    DataSubscriptionCallback callback = new DataSubscriptionCallback(this);
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callback);
                    activeDataWatcher = callback;
                } else if (sdk >= 30 && telephonyManager != null) {
                    DataSubscriptionListener listener = new DataSubscriptionListener(this);
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE);
                    activeDataWatcher = listener;
                }
            } catch (Throwable e) {
                Log.i("Apex", "no active data watcher: " + e);
            }
        }
        if (dataSettingObserver == null) {
            try {
                Handler handler = new Handler(getMainLooper());
                DataSettingObserver observer = new DataSettingObserver(this, handler);
                getContentResolver()
                        .registerContentObserver(Settings.Global.getUriFor("multi_sim_data_call"), false, observer);
                dataSettingObserver = observer;
            } catch (Throwable e) {
                Log.i("Apex", "no data setting watcher: " + e);
            }
        }
        if (networkCallback == null) {
            try {
                ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                NetworkAvailableCallback callback = new NetworkAvailableCallback(this);
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
                if (connectivityManager != null) {
                    connectivityManager.registerNetworkCallback(request, callback);
                }
                networkCallback = callback;
            } catch (Throwable e) {
                Log.i("Apex", "no cellular watcher: " + e);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!vpnHelper.isActive()) {
            prefs().edit().remove("tweak_manual").remove("server_manual").apply();
            coldStart = true;
            failoverCount = 0;
            triedBrands.clear();
            triedServers.clear();
            decoyRolls = 0;
        }
    }

    @Override
    public final void onStateChanged(UDPTunnelStatus.TunnelState state) {
        runOnUiThread(new UiRunnable(state, 4, this));
    }

    @Override
    public final void onStop() {
        super.onStop();
        DelayedTask task = this.pendingPoll;
        if (task != null) {
            lockView.removeCallbacks(task);
        }
        this.pendingPoll = null;
        SubscriptionsChangedListener listener = subscriptionListener;
        if (listener != null) {
            try {
                SubscriptionManager subscriptionManager = getSystemService(SubscriptionManager.class);
                if (subscriptionManager != null) {
                    subscriptionManager.removeOnSubscriptionsChangedListener(listener);
                }
            } catch (Throwable ignored) {
            }
        }
        subscriptionListener = null;
        Object watcher = this.activeDataWatcher;
        if (watcher != null) {
            try {
                TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                if (Build.VERSION.SDK_INT >= 31 && watcher instanceof TelephonyCallback) {
                    if (telephonyManager != null) {
                        telephonyManager.unregisterTelephonyCallback((TelephonyCallback) watcher);
                    }
                } else if (watcher instanceof PhoneStateListener && telephonyManager != null) {
                    telephonyManager.listen((PhoneStateListener) watcher, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Throwable ignored) {
            }
        }
        this.activeDataWatcher = null;
        DataSettingObserver observer = this.dataSettingObserver;
        if (observer != null) {
            try {
                getContentResolver().unregisterContentObserver(observer);
            } catch (Throwable ignored) {
            }
        }
        this.dataSettingObserver = null;
        NetworkAvailableCallback callback = this.networkCallback;
        if (callback != null) {
            try {
                ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(callback);
                }
            } catch (Throwable ignored) {
            }
        }
        this.networkCallback = null;
    }

    public final void refreshSelection() {
        ProfileItem tweak = (ProfileItem) itemAt(tweaks, tweakIndex());
        if (tweak != null) {
            bindProfile(tweakView, tweak);
        }
        ProfileItem server = (ProfileItem) itemAt(servers, serverIndex());
        if (server != null) {
            bindProfile(serverView, server);
        }
    }

    public final void connectFailed(String message) {
        Log.i("Apex", "connect failed: ".concat(message));
        lockView.removeCallbacks(timeoutRunnable);
        lockFailed = true;
        setLockIcon("icon_lock_fail", true);
        lockView.removeCallbacks(failRunnable);
        lockView.postDelayed(failRunnable, 2700L);
    }

    public final void probeServers() {
        if (!servers.isEmpty() && !prefs().getBoolean("server_manual", false)) {
            ProfileItem tweak = (ProfileItem) itemAt(tweaks, tweakIndex());
            JSONObject config;
            if (tweak != null) {
                config = tweak.config;
            } else {
                config = null;
            }
            if (config != null) {
                String host = config.optString("proxy_host");
                if (!isBlank(host == null ? "" : host)) {
                    // A proxied tweak is only probed when a payload routes through the server host.
                    boolean usesHost = false;
                    for (String key : Arrays.asList("payload", "custom_sni", "sni_payload")) {
                        String value = config.optString(key);
                        if (value == null) {
                            value = "";
                        }
                        if (value.contains("[host]")) {
                            usesHost = true;
                            break;
                        }
                    }
                    if (!usesHost) {
                        return;
                    }
                }
            }
            LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this);
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new ServerProbeJob(this, config, null));
        }
    }

    // Picks the tweak for the current data SIM unless the user chose one for this carrier.
    public final void autoSelectTweak() {
        if (!tweaks.isEmpty()) {
            lastCarrier = CarrierInfo.dataOperator(this);
            String brand = learnedBrand(CarrierInfo.dataOperator(this));
            if (brand.length() <= 0) {
                brand = carrierBrand(CarrierInfo.operatorName(this));
            }
            if (brand.length() != 0) {
                String stored = prefs().getString("tweak_carrier", "");
                boolean sameCarrier = (stored == null ? "" : stored).equals(brand);
                boolean manual = prefs().getBoolean("tweak_manual", false);
                if (!sameCarrier || coldStart || !manual) {
                    String matched = "";
                    int defaultDataId = -1;
                    int index = -1;
                    for (Object item : new LinkedHashSet<>(Arrays.asList(brand, carrierBrand(CarrierInfo.operatorName(this))))) {
                        String candidate = (String) item;
                        if (candidate.length() == 0) {
                            continue;
                        }
                        index = findTweak(candidate, CarrierInfo.dataCountry(this));
                        if (index >= 0) {
                            matched = candidate;
                            break;
                        }
                    }
                    if (index >= 0) {
                        prefs().edit().remove("tweak_manual").putString("tweak_carrier", matched).apply();
                        selectTweak(index, false);
                        coldStart = false;
                        triedBrands.clear();
                        Log.i("Apex", "auto-selected for " + matched + ": " + ((ProfileItem) tweaks.get(index)).name);
                        return;
                    }
                    String country = CarrierInfo.dataCountry(this);
                    ProfileItem current = (ProfileItem) itemAt(tweaks, tweakIndex());
                    String currentName;
                    if (current == null || (currentName = current.name) == null) {
                        currentName = "nothing";
                    }
                    Log.i("Apex", "no tweak matches carrier " + brand + " in " + country + ", keeping " + currentName);
                    if (sameCarrier && !coldStart) {
                        return;
                    }
                    try {
                        defaultDataId = SubscriptionManager.getDefaultDataSubscriptionId();
                    } catch (Throwable ignored) {
                    }
                    ArrayList subscriptions = CarrierInfo.subscriptions(this);
                    for (Object item : subscriptions) {
                        Triple sim = (Triple) item;
                        int subscriptionId = ((Number) sim.getFirst()).intValue();
                        String simCountry = (String) sim.getSecond();
                        String simName = (String) sim.getThird();
                        if (subscriptionId != defaultDataId) {
                            String simCountryCode = CarrierInfo.normalizeCountry(simCountry);
                            String simBrand = carrierBrand(simName);
                            if (simBrand.length() > 0 && findTweak(simBrand, simCountryCode) >= 0) {
                                runOnUiThread(new UiRunnable(this, 5, "Switch data SIM"));
                                return;
                            }
                        }
                    }
                    runOnUiThread(new UiRunnable(this, 5, "SIMs not supported. Get a Jawwy or Mobily SIM for free data."));
                }
            }
        }
    }

    public final String brandOf(ProfileItem profile) {
        List brands = brandsFor(CarrierInfo.dataOperator(this));
        if (!brands.isEmpty() && profile != null) {
            String text = (profile.name + " " + profile.note).toLowerCase(Locale.US);
            for (Object brand : brands) {
                if (text.contains((String) brand)) {
                    return (String) brand;
                }
            }
            return null;
        }
        return null;
    }

    public final void filterServers() {
        String filter = this.serverFilter;
        if (filter == null) {
            filter = "all";
        }
        ArrayList visible = visibleServers;
        visible.clear();
        for (Object item : servers) {
            ProfileItem server = (ProfileItem) item;
            String name = server.name.toLowerCase(Locale.ROOT);
            if (!name.contains("node") && !name.contains("random") && !matchesCountry(server, filter)) {
                continue;
            }
            visible.add(server);
        }
    }

    @Override
    public final void onByteTransferred(long sent, long received) {}

    private static Object itemAt(List list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private static boolean isBlankChar(char value) {
        return Character.isWhitespace(value) || Character.isSpaceChar(value);
    }

    private static boolean isBlank(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (!isBlankChar(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static String trimBlank(String value) {
        int start = 0;
        int end = value.length() - 1;
        while (start <= end && isBlankChar(value.charAt(start))) {
            start++;
        }
        while (end >= start && isBlankChar(value.charAt(end))) {
            end--;
        }
        return value.substring(start, end + 1);
    }

    private static boolean containsIgnoreCase(String source, String query) {
        if (source == null || query == null) {
            return false;
        }
        return source.toUpperCase(Locale.ENGLISH).contains(query.toUpperCase(Locale.ENGLISH));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
