/*
 * Returns whether the socket was excluded; false leaves it routed through the tunnel.
 */
package com.pelrovik.boltnetvpn;

import java.net.Socket;

// Keeps a socket's traffic outside the VPN (VpnService.protect)
public interface SocketProtector {
    boolean protect(Socket socket);
}
