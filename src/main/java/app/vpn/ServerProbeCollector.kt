/*
 * Probes candidate servers concurrently and returns the successful results in sorted order. Each
 * candidate gets its own async ServerProbe with the shared port, SNI and TCP flag, plus its index
 * in the original server list. All probes are awaited, null results are dropped, and the rest are
 * sorted with ProbeComparator(2).
 */
package app.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ordering.ProbeComparator

class ServerProbeCollector(
    private val servers: List<IndexedValue<ProfileItem>>,
    private val port: Int,
    private val customSni: String,
    private val tcpMode: Boolean
) : suspend (CoroutineScope) -> List<Any> {
    override suspend fun invoke(scope: CoroutineScope): List<Any> {
        // One probe per candidate server, all running concurrently
        val deferreds = servers.map { indexedServer ->
            val srv = indexedServer.value // ProfileItem
            scope.async(
                block = ServerProbe(
                    srv,
                    port,
                    customSni,
                    tcpMode,
                    indexedServer.index
                )
            )
        }

        // awaitAll fails as soon as any probe throws, so one failing probe fails the whole
        // collection.
        return deferreds
            .awaitAll()
            .filterNotNull()
            .toTypedArray()
            .also { arr ->
                java.util.Arrays.sort(arr, ProbeComparator(2))
            }
            .toList()
    }
}
