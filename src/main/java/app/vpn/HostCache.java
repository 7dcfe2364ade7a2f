/*
 * Keeps per-host lists of resolved addresses in shared static maps and hands out one entry for a
 * host name. Blank names and literal IPv4 or colon-containing addresses skip the cache entirely.
 * scheduleResolve starts a background HostTask at most once per minute for each host. nextAddress
 * and countResolved read the lists in resolvedHosts and fall back to the name itself or 0.
 */
package app.vpn;

import jobs.HostTask;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.HashMap;
import java.util.List;

public abstract class HostCache {

    public static final HashMap resolvedHosts = new HashMap();
    public static final HashMap lastAttempt = new HashMap();
    /**
     * Holds a position in each host's resolved list; a missing entry counts as 0.
     */
    public static final HashMap roundRobinIndex = new HashMap();

    public static final Regex ipPattern = new Regex("^\\d{1,3}(\\.\\d{1,3}){3}$");

    public static int countResolved(String str) {
        if (isIpAddress(str)) {
            return 0;
        }
        synchronized (resolvedHosts) {
            List list = (List) resolvedHosts.get(str);
            return list != null ? list.size() : 0;
        }
    }

    public static boolean isIpAddress(String str) {
        return StringsKt.isBlank(str) || ipPattern.toPattern().matcher(str).matches() || StringsKt.contains(str, ':', false);
    }

    public static String nextAddress(String str) {
        List list;
        int index;
        if (isIpAddress(str)) {
            return str;
        }
        synchronized (resolvedHosts) {
           list = (List) resolvedHosts.get(str);
        }
        if (list != null && !list.isEmpty()) {
            synchronized (roundRobinIndex) {
                Integer num = (Integer) roundRobinIndex.get(str);
                index = num != null ? num.intValue() : 0;
            }
            // floorMod keeps the position in range even when it is negative or past the end. For
            // example, position 5 with 3 entries picks entry 2.
            return (String) list.get(Math.floorMod(index, list.size()));
        }
        return str;
    }

    public static void scheduleResolve(String str) {
        if (isIpAddress(str)) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (resolvedHosts) {
            Long last = (Long) lastAttempt.get(str);
            // lastAttempt is guarded by resolvedHosts' lock. With no earlier attempt, last is 0,
            // so the first call always passes; a second call within 60 seconds returns without
            // starting a thread.
            if (now - (last != null ? last.longValue() : 0L) < 60000L) {
                return;
            }
            lastAttempt.put(str, now);
        }
        Thread thread = new Thread(new HostTask(12, str));
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
