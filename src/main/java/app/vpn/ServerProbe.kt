/*
 * Measures one server's response time as a coroutine block. The host comes from the server's
 * config and a plain socket connects to it; in TCP mode the socket is wrapped in TLS and
 * handshaken, optionally with a custom SNI host. The elapsed time becomes a PingResult tagged with
 * index, so callers can match it back to their list.
 */
package app.vpn

import kotlinx.coroutines.CoroutineScope
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class ServerProbe(
    private val server: ProfileItem,
    private val port: Int,
    private val customSni: String,
    private val tcpMode: Boolean,
    private val index: Int
) : suspend (CoroutineScope) -> PingResult? {
    /**
     * Times a TCP connect to the server, plus a TLS handshake in TCP mode. Any failure gives null.
     * Runs on the IO dispatcher the collector is started on.
     */
    override suspend fun invoke(scope: CoroutineScope): PingResult? {
        val host = server.config.optString("server_host", "")
        val socket = Socket()
        return try {
            // The clock starts before the address is built, so the time includes the DNS lookup
            // that InetSocketAddress does, the connect and any handshake.
            val start = System.currentTimeMillis()
            socket.connect(InetSocketAddress(host, port), 3000)
            // The connect limit covers only connecting, while this read timeout also caps each
            // handshake wait at 3 s.
            socket.soTimeout = 3000
            if (tcpMode) {
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf(TrustAllManager()), null)
                // With autoClose true, closing the TLS socket closes the plain socket too, and the
                // finally block closes the plain one.
                val ssl = context.socketFactory.createSocket(socket, host, port, true) as SSLSocket
                // The custom SNI replaces the host name in the handshake
                if (customSni.isNotBlank()) {
                    val params = ssl.sslParameters
                    params.serverNames = listOf(SNIHostName(customSni))
                    ssl.sslParameters = params
                }
                ssl.startHandshake()
            }
            PingResult(index, server.name, host, System.currentTimeMillis() - start)
        } catch (_: Exception) {
            null
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }
}
