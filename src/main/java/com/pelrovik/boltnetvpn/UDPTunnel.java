/*
 * Runs a native client executable as a child process with a JSON config and watches its output.
 * When the client reports a connection, it builds an Android VPN interface and hands the
 * interface's descriptor to the native Tun2Socks bridge. start() stops any previous run, then a
 * runner thread writes the config to a temp file and relaunches the process five seconds after
 * each exit until cancelled. A LineStreamer thread feeds each output line to VpnLineListener. The
 * volatile cancelled flag and process field are shared by the caller, runner and reader threads,
 * and foreground notifications plus UDPTunnelStatus states track each phase.
 */
package com.pelrovik.boltnetvpn;

import androidx.collection.ArraySet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import com.welnelin.headertun.Tun2Socks;
import com.pelrovik.vpn.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPTunnel {
    /**
     * Owns the VPN, notifications and cache directory, so every Builder, foreground call and temp
     * file here goes through it.
     */
    private final OpenVPNService mService;
    /**
     * Set by abort() and by the line listener on auth error or setup failure. The runner loop
     * checks it before each launch and after each exit, and resets it to false when the loop ends.
     */
    private volatile boolean cancelled;
    /**
     * Written by the runner thread and destroyed from abort() or the reader thread, hence
     * volatile; abort() sets it back to null.
     */
    private volatile Process process;
    /**
     * Edited by setServer and setAuthStr but written to disk only when a runner thread starts, so
     * edits made after start() take effect on the next start().
     */
    private JSONObject jsonConfig;
    /**
     * Interface from the last establish(); releaseResources closes it, and once startTun2Socks
     * detaches its descriptor the native side owns that fd.
     */
    private ParcelFileDescriptor parcelFD;
    /**
     * abort() joins this thread, so a new start() waits for the old loop to finish before
     * launching another.
     */
    private Thread runnerThread;
    public static final String AUTH_STR = "AUTH_STR";
    private static final String BIN_NAME = "libhysteria.so";
    /**
     * Static and shared by every instance: the reserved ranges below plus one server address
     * appended on each connection; excludePrivateRoutes dedups and sorts it in place.
     */
    private static final ArrayList<IPV4Address> ROUTE_EXCLUDE_LIST = new ArrayList<>();

    static {
        // This network
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("0.0.0.0").setSubnetMask(8));
        // Private network
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("10.0.0.0").setSubnetMask(8));
        // Carrier-grade NAT
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("100.64.0.0").setSubnetMask(10));
        // Loopback
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("127.0.0.0").setSubnetMask(8));
        // Link local
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("169.254.0.0").setSubnetMask(16));
        // Private network
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("172.16.0.0").setSubnetMask(12));
        // IETF protocol assignments
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.0.0").setSubnetMask(24));
        // TEST-NET-1
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.2.0").setSubnetMask(24));
        // 6to4 relay anycast
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.88.99.0").setSubnetMask(24));
        // Private network
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.168.0.0").setSubnetMask(16));
        // Benchmark testing
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.18.0.0").setSubnetMask(15));
        // TEST-NET-2
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.51.100.0").setSubnetMask(24));
        // TEST-NET-3
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("203.0.113.0").setSubnetMask(24));
        // Multicast
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("224.0.0.0").setSubnetMask(4));
        // Reserved
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("240.0.0.0").setSubnetMask(4));
        // Broadcast
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("255.255.255.255").setSubnetMask(32));
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Receives one line of process output, with the line terminator already stripped by
     * BufferedReader.readLine.
     */
    public interface LineListener {
        void onReadLine(String line);
    }

    /**
     * Pumps a stream line by line to a listener on its own thread and closes the reader at end of
     * stream or on any error.
     */
    public static class LineStreamer {
        final BufferedReader bufferedReader;
        final LineListener readLine;

        public LineStreamer(InputStream stream, LineListener readLine) {
            this.bufferedReader = new BufferedReader(new InputStreamReader(stream));
            this.readLine = readLine;
        }

        public void start() {
            // Each stream gets a fresh thread, so a blocking readLine never stalls the caller; the
            // loop ends when the process closes its output.
            new Thread(() -> {
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) readLine.onReadLine(line);
                    bufferedReader.close();
                } catch (Exception e) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {}
                }
            }).start();
        }
    }

    // Adds routes for every address range that lies between the excluded ranges
    public static void excludePrivateRoutes(VpnService.Builder builder) {
        // The server address is appended on every Connected line, so the list is rebuilt from a
        // HashSet before sorting; this drops entries that IPV4Address treats as equal.
        HashSet<IPV4Address> resultSet = new HashSet<>(ROUTE_EXCLUDE_LIST);
        ROUTE_EXCLUDE_LIST.clear();
        ROUTE_EXCLUDE_LIST.addAll(resultSet);
        IPV4Address.sortList(ROUTE_EXCLUDE_LIST);
        IPV4Address ip = ROUTE_EXCLUDE_LIST.get(0).getHighestAddress().next();

        // Each exclusion either reaches back over the current start, so ip only skips past it, or
        // leaves a gap before it that gets routed.
        for (IPV4Address excludeAddress : ROUTE_EXCLUDE_LIST) {
            // unsigned, as the list is sorted; 0 is past 255.255.255.255, where the last range ended
            if (ip.getValue() == 0 || Integer.compareUnsigned(ip.getValue(), excludeAddress.getValue()) >= 0) {
                if (excludeAddress.getHighestAddress() != null)
                    ip = excludeAddress.getHighestAddress().next();
                continue;
            }
            List<String> ips = CIDRUtil.range2cidrlist(new IPV4Address(ip.getValue()).toString(), new IPV4Address(excludeAddress.getValue() - 1).toString());
            for (String ip_cidr : ips) {
                String[] ip_cidr_parts = ip_cidr.split("/");
                // Each block has the form address/prefix, split into the two arguments addRoute
                // takes.
                builder.addRoute(ip_cidr_parts[0], Integer.parseInt(ip_cidr_parts[1]));
            }
            if (excludeAddress.getHighestAddress() != null)
                ip = excludeAddress.getHighestAddress().next();
            else {
                ip = excludeAddress.next();
            }
        }
    }

    /**
     * Starts from a built-in default config that setServer and setAuthStr overwrite before
     * start(). The server value has the form host:port-range, and the Connected handler keeps only
     * the text before the first colon. The socks5 listen value is the same address runTun2Socks
     * later forwards to.
     */
    public UDPTunnel(OpenVPNService mService) {
        this.mService = mService;
        try {
            jsonConfig = new JSONObject("{\n" +
                    "  \"server\": \"203.0.113.20:20000-50000\",\n" +
                    "  \"obfs\": \"YOUR_OBFS_PASSWORD\",\n" +
                    "  \"auth_str\": \"YOUR_AUTH_STR\",\n" +
                    "  \"up_mbps\": 1,\n" +
                    "  \"down_mbps\": 1,\n" +
                    "  \"retry\": 3,\n" +
                    "  \"retry_interval\": 1,\n " +
                    "  \"socks5\": {\n" +
                    "        \"listen\": \"127.0.0.1:11011\"\n" +
                    "    },\n" +
                    "  \"http\": {\n" +
                    "      \"listen\": \"127.0.0.1:8989\"\n" +
                    "  },\n" +
                    "  \"insecure\": false,\n" +
                    "  \"ca\": \"\",\n" +
                    "  \"recv_window_conn\": 196608,\n" +
                    "  \"recv_window\": 196608\n" +
                    "}");
        } catch (Exception ignored) {
        }
    }

    /**
     * Setting cancelled makes the runner loop exit, destroy() unblocks its waitFor(), and the join
     * waits for the loop's own cleanup. The finally block releases the interface and bridge even
     * if a step above throws. The interrupt-and-join pass covers a first join that was itself
     * interrupted.
     */
    public void abort() {
        cancelled = true;
        try {
            if (process != null) process.destroy();
            if (runnerThread != null) try {
                runnerThread.join();
            } catch (Exception ignored) {
            }
        } finally {
            releaseResources();
            process = null;
            if (runnerThread != null) {
                runnerThread.interrupt();
                try {
                    runnerThread.join();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Builds the foreground notification field by field and starts the service in the foreground
    public void alert(final String title, final String message, final boolean beep) {
        Intent intent = new Intent(mService, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android S a PendingIntent must declare its mutability, so FLAG_MUTABLE is used
        // there. Older versions use FLAG_UPDATE_CURRENT.
        final PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating a channel that already exists keeps its
            // settings, so this runs on every alert; low importance, no badge and no sound keep
            // status updates quiet.
            NotificationChannel channel = new NotificationChannel("11011", mService.getText(R.string.version_number), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        final OpenVPNService s = mService;
        // These lists always stay empty: the notification has no actions, persons or invisible actions
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList people = new ArrayList<>();
        // decodeResource returns null when the drawable cannot be decoded as a bitmap, and then no
        // large icon is set.
        Bitmap bitmap = BitmapFactory.decodeResource(mService.getResources(), R.drawable.icon_shield_key_new2x);
        IconCompat largeIcon;
        if (bitmap == null) {
            largeIcon = null;
        } else {
            if (Build.VERSION.SDK_INT < 27) {
                // Scale the large icon down to the maximum notification icon size
                Resources resources = s.getResources();
                int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                    // Uses the tighter of the two ratios to keep the aspect ratio: a 200x100
                    // bitmap with a 96x96 limit gives min(0.48, 0.96) = 0.48 and becomes 96x48.
                    // Math.max(1, …) avoids dividing by zero.
                    double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()),
                            (double) maxHeight / Math.max(1, bitmap.getHeight()));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale),
                            (int) Math.ceil(bitmap.getHeight() * scale), true);
                }
            }
            largeIcon = IconCompat.createWithBitmap(bitmap);
        }
        notification.icon = R.drawable.icon_shield_key_new2x;
        // Ticker, title and text are cut to their first 5120 characters, so a 6000-character
        // message keeps characters 0 to 5119; null passes through unchanged.
        notification.tickerText = message != null && message.length() > 5120 ? message.subSequence(0, 5120) : message;
        notification.when = System.currentTimeMillis();
        CharSequence limitedTitle = title != null && title.length() > 5120 ? title.subSequence(0, 5120) : title;
        CharSequence limitedMessage = message != null && message.length() > 5120 ? message.subSequence(0, 5120) : message;
        // Bit 2 is read back below to make setOngoing true. Bits 8, 0x10 and 128 stay clear, so
        // the notification is ongoing but not alert-once, auto-cancel or full-screen.
        notification.flags |= 2;
        int color = s.getResources().getColor(R.color.black);
        Bundle bundle = new Bundle();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(s, "11011");
        } else {
            builder = new Notification.Builder(s);
        }
        // Copies the fresh Notification's fields into the builder; fields never assigned here,
        // such as contentView, vibrate and the LED values, keep Java's null or zero defaults.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0).setAutoCancel((notification.flags & 0x10) != 0).setDefaults(notification.defaults).setContentTitle(limitedTitle).setContentText(limitedMessage).setContentInfo(null).setContentIntent(pIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & 128) != 0).setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon(largeIcon == null ? null : largeIcon.toIcon(s));
        // beep only drives setUsesChronometer: true on the Connected alert, so elapsed time is
        // shown from when, and false while connecting.
        builder.setSubText(null).setUsesChronometer(beep).setPriority(0);
        Iterator iterator = actions.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(color);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        // Before Android P, people are merged through an ArraySet of strings; with both lists
        // empty, no addPerson call follows.
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList personNames = new ArrayList<>(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            ArraySet combinedPeople = new ArraySet(personNames.size() + people.size());
            combinedPeople.addAll(personNames);
            combinedPeople.addAll(people);
            people = new ArrayList<>(combinedPeople);
        }
        if (!people.isEmpty()) {
            Iterator<?> peopleIterator = people.iterator();
            while (peopleIterator.hasNext()) {
                builder.addPerson((String) peopleIterator.next());
            }
        }
        Bundle extras;
        // With no invisible actions this branch is skipped and the builder receives null extras.
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new ClassCastException();
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            extras = null;
        }
        builder.setExtras(extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(0);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(0);
            // The channel id is a non-empty literal, so on Android O and later sound, defaults,
            // lights and vibration are always cleared and the channel's settings govern alerting.
            if (!TextUtils.isEmpty("11011")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        // Every alert reuses the same id, so each call replaces the previous status notification
        // instead of adding one.
        s.startForeground(48998, Build.VERSION.SDK_INT >= 26 ? builder.build() : builder.build());
    }

    /**
     * Looks up the client executable under nativeLibraryDir and, if it exists without execute
     * permission, tries to grant read, write and execute. The File is returned either way, so a
     * missing binary shows up later as an exec failure in the runner.
     */
    public File binary() {
        File file = new File(mService.getApplicationInfo().nativeLibraryDir, BIN_NAME);
        if (file.exists() && !file.canExecute()) {
            file.setReadable(true);
            file.setExecutable(true);
            file.setWritable(true);
            file.setWritable(true, true);
        }
        return file;
    }

    /**
     * Any exception from close(), including one from a null parcelFD, is ignored, and the finally
     * runs terminateTun2Socks regardless. Called before each new interface, from abort() and when
     * the runner ends.
     */
    public void releaseResources() {
        try {
            parcelFD.close();
        } catch (Exception ignored) {
        } finally {
            Tun2Socks.terminateTun2Socks();
        }
    }

    /**
     * JSONObject.put declares the checked JSONException, and sneakyThrow rethrows whatever it
     * raises unchanged. The value reaches the client only when start() next writes the config.
     */
    public void setAuthStr(String authStr) {
        try {
            jsonConfig.put("auth_str", authStr);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(th).
        throw (T) thrown;
    }

    /**
     * The Connected handler passes the text before the first colon to IPV4Address, so the value
     * must begin with an IPv4 address followed by a colon.
     */
    public void setServer(String host) throws JSONException {
        jsonConfig.put("server", host);
    }

    public void start() {
        // abort() runs first so each tunnel has at most one runner and process, and cancelled is
        // cleared after it because abort() leaves it set.
        abort();
        cancelled = false;
        mService.start_notification();
        runnerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File configFile = null;
                try {
                    // The config goes to a new temp file in the cache directory, written once per
                    // start() and deleted in finally. Every relaunch reads it through -c.
                    configFile = File.createTempFile("config", ".json", mService.getCacheDir());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(configFile.getCanonicalPath(), false)) {
                        fileOutputStream.write(jsonConfig.toString().getBytes());
                        fileOutputStream.flush();
                    }
                    // Restart the client after it exits until the tunnel is cancelled
                    while (true) {
                        if (isCancelled()) {
                            break;
                        }
                        alert("Apex VPN", "UDP Tunnel: Connecting", false);
                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTING);
                        process = Runtime.getRuntime().exec(binary().getCanonicalPath() + " -c " + configFile.getCanonicalPath());
                        // an abort() that came before the process was set could not destroy it
                        if (isCancelled()) process.destroy();
                        // Output is read on its own thread so waitFor() can block here; each line
                        // may set up the VPN or cancel the run.
                        new LineStreamer(process.getInputStream(), new VpnLineListener()).start();
                        // Returns when the client exits on its own or is destroyed by abort(), an
                        // auth error or a setup failure.
                        process.waitFor();
                        if (isCancelled()) {
                            break;
                        }
                        // An abort() during this sleep is only seen at the top of the loop, so
                        // abort()'s join can wait up to five seconds.
                        Thread.sleep(5000);
                    }
                    releaseResources();
                    // Resets the flag so a later start() begins clean even when the loop ended by
                    // cancellation.
                    cancelled = false;
                } catch (final Exception e) {
                    e.printStackTrace(new PrintStream(System.out));
                    releaseResources();
                    cancelled = false;
                } finally {
                    // Runs on every exit path, so the config file never outlives its runner, the
                    // foreground notification is removed and DISCONNECTED is reported.
                    if (configFile != null) try {
                        configFile.delete();
                    } catch (Exception ignored) {
                    }
                    mService.stopForeground(true);
                    UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.DISCONNECTED);
                }
            }

            // Runs on the LineStreamer thread and touches parcelFD, process and the shared route
            // list from there.
            public class VpnLineListener implements LineListener {

                @Override
                public void onReadLine(String line) {
                    // A line ending in Connected rebuilds everything. The old interface and bridge
                    // are released first, so a reconnect after a relaunch replaces them instead of
                    // stacking a second interface.
                    if (line.endsWith("Connected")) {
                        releaseResources();
                        VpnService.Builder builder = mService.new Builder();
                        // The interface takes a single /32 address, while Tun2Socks is later given
                        // a neighbouring address with a /24 mask.
                        builder.addAddress("10.11.12.13", 32);
                        builder.addDnsServer("8.8.8.8");
                        builder.addDnsServer("8.8.4.4");
                        // Adding the server host to the exclusions leaves it out of every route,
                        // so the client's own traffic to the server stays off the tunnel.
                        ROUTE_EXCLUDE_LIST.add(new IPV4Address(jsonConfig.optString("server").split(":")[0]));
                        excludePrivateRoutes(builder);
                        // establish() returns null when the app is not prepared as the VPN;
                        // startTun2Socks then skips the bridge.
                        parcelFD = builder.establish();
                        try {
                            // The bridge is kept off this reader thread, which must keep reading
                            // output to catch auth errors.
                            Thread thread = new Thread(() -> startTun2Socks());
                            thread.start();
                            alert("Boltnet", "UDP Tunnel: Connected", true);
                            UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTED);
                        } catch (Exception e) {
                            // If starting the bridge or the alert throws, the run is cancelled and
                            // destroying the process ends the runner loop.
                            cancelled = true;
                            process.destroy();
                        }
                    }
                    // Authentication failure stops retries: once destroy() makes waitFor() return,
                    // the runner sees cancelled and breaks instead of relaunching.
                    if (line.contains("auth error")) {
                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED);
                        cancelled = true;
                        process.destroy();
                    }
                }

                /**
                 * Loads the native library once per process through the static flag, then hands
                 * the interface descriptor to Tun2Socks.
                 */
                public void startTun2Socks() {
                    ParcelFileDescriptor tunFd = parcelFD;

                    if (!Tun2Socks.libraryLoaded) {
                        System.loadLibrary("tun2socks");
                        Tun2Socks.libraryLoaded = true;
                    }
                    Tun2Socks.tunAddress = "10.11.12.14";

                    int logLevel = 0;

                    if (tunFd != null) {
                        // detachFd moves ownership of the descriptor to native code, so the later
                        // parcelFD.close() no longer closes it. The bridge forwards to the
                        // config's socks5 listen address.
                        int _tunFd = tunFd.detachFd();
                        Tun2Socks.runTun2Socks(_tunFd, 1500, Tun2Socks.tunAddress, "255.255.255.0", "127.0.0.1:11011", "127.0.0.1:7300", logLevel);
                    }
                }
            }
        });
        runnerThread.start();
    }

}
