/*
 * Keeps a process-wide cache of probed servers and decides when a fresh probe is worth running.
 * fetchServers returns the cached list when there is no active network or the network is metered.
 * Otherwise it picks up to 24 candidates and builds a key from port, SNI, mode and candidate
 * names. It reuses the cache if the key matches and the cache is under five minutes old; otherwise
 * it probes on the IO dispatcher and stores only non-empty results.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object ServerListCache {
    val cacheMutex = Mutex()
    var cachedServers: List<Any> = emptyList()
    var lastFetchTime = 0L
    var lastKey = ""

    suspend fun fetchServers(
        context: Context,
        servers: ArrayList<ProfileItem>,
        bug: JSONObject?
    ): List<Any> {
        val caps = try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm?.getNetworkCapabilities(cm.activeNetwork)
        } catch (_: Throwable) {
            null
        } ?: return cachedServers

        // Probing only runs on unmetered networks
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return cachedServers
        }

        // A numeric string wins, then an int field, then 443. For example, "8080" gives 8080, and
        // a null bug gives 443.
        val port = bug?.optString("server_port").orEmpty().toIntOrNull()
            ?: bug?.optInt("server_port", 443) ?: 443

        val candidates = servers
            .withIndex()
            .filter { (_, server: ProfileItem) ->
                val host = server.config.optString("server_host", "")
                // Names are lower-cased before the case-sensitive check, so "Random EU" is also
                // skipped.
                val alias = server.name.lowercase(Locale.ROOT)
                !host.isBlank() && host != "-1" &&
                    !alias.contains("random", ignoreCase = false) &&
                    !alias.contains("node", ignoreCase = false)
            }
            .take(24)

        if (candidates.isEmpty()) return emptyList()

        val mode = bug?.optInt("connection_mode", 4) ?: 4
        val tcpMode = mode == 4
        val customSni = bug?.optString("custom_sni").orEmpty()

        val key = buildString {
            append(port)
            append('|')
            append(customSni)
            append('|')
            append(tcpMode)
            append('|')
            append(candidates.joinToString(",") { it.value.name.lowercase(Locale.ROOT) })
        }

        // 5 * 60 * 1000 = 300000 ms; any change of port, SNI, mode or candidate names forces a new
        // probe.
        if (key == lastKey && (System.currentTimeMillis() - lastFetchTime) < 5 * 60 * 1000L) {
            return cachedServers
        }

        val fresh = withContext(
            Dispatchers.IO,
            ServerProbeCollector(candidates, port, customSni, tcpMode)
        )

        // An empty probe result leaves the old cache, time and key in place, so the next call
        // probes again.
        if (fresh.isNotEmpty()) {
            cachedServers = fresh
            lastFetchTime = System.currentTimeMillis()
            lastKey = key
        }
        return fresh
    }
}
