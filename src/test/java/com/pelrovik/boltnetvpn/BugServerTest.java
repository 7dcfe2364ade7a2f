package com.pelrovik.boltnetvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VpnServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BugServerTest {
    private final BugServer bug = new BugServer(null);
    private ServerSocket remote;

    @After
    public void tearDown() throws IOException {
        bug.stop();
        if (remote != null) {
            remote.close();
        }
    }

    // Starts the BugServer towards port and connects to it as OpenVPN would.
    private Socket tunnel(int mode, int port, String payload) throws IOException {
        TunnelConfig config = new TunnelConfig();
        config.connection_mode = mode;
        config.host = "127.0.0.1";
        config.port = port;
        config.payload = payload;
        config.sni = "front.example";
        config.sni_payload = payload;
        bug.start(0);
        bug.configure(config);
        Socket openvpn = new Socket("127.0.0.1", bug.port());
        openvpn.setSoTimeout(10000);
        return openvpn;
    }

    // A fake remote on loopback: the next connection the BugServer makes to it.
    private Socket accept() throws IOException {
        Socket server = remote.accept();
        server.setSoTimeout(10000);
        return server;
    }

    // The request head, up to its blank line.
    private static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        while (text.indexOf("\r\n\r\n") < 0) {
            text.append((char) in.read());
        }
        return text.toString();
    }

    private static String read(InputStream in, int count) throws IOException {
        return new String(in.readNBytes(count));
    }

    @Test
    public void payloadPlaceholdersResolveAndPickOneHost() {
        BugServer.Tunnel tunnel = bug.new Tunnel(null, null);
        Set<String> hosts = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            String payload = tunnel.payload_resolve("CONNECT [host]:[port] HTTP/1.1[crlf]Host: a.example, b.example[crlf][ws][cr][lf]", "10.0.0.1", 8080);
            assertTrue(payload, payload.matches("CONNECT 10\\.0\\.0\\.1:8080 HTTP/1\\.1\r\nHost: [ab]\\.example\r\nConnection: upgrade\r\n"
                    + "Upgrade: websocket\r\nSec-WebSocket-Key: [A-Za-z0-9+/]{22}==\r\nSec-WebSocket-Version: 13\r\n"));
            assertTrue(bug.isWs(payload));
            hosts.add(payload.split("\r\n")[1]);
        }
        assertEquals(new HashSet<>(Arrays.asList("Host: a.example", "Host: b.example")), hosts);
        assertEquals("GET / HTTP/1.1\r\nHost: c.example\r\n\r\n", tunnel.payload_resolve("GET / HTTP/1.1[crlf]Host: c.example[crlf][crlf]", "h", 1));
    }

    @Test
    public void httpPayloadWaitsForTheBltLine() throws Exception {
        remote = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Socket openvpn = tunnel(2, remote.getLocalPort(), "CONNECT [host]:[port] HTTP/1.1[crlf][crlf]");
        Socket server = accept();
        assertEquals("CONNECT 127.0.0.1:" + remote.getLocalPort() + " HTTP/1.1\r\n\r\n", head(server.getInputStream()));
        server.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nBLT-1.0 200 OK\r\nOK\n".getBytes());
        assertEquals("OK\n", read(openvpn.getInputStream(), 3));
        openvpn.getOutputStream().write("AUTH\n".getBytes());
        assertEquals("AUTH\n", read(server.getInputStream(), 5));
    }

    @Test
    public void webSocketNeeds101ThenFramesBothWays() throws Exception {
        remote = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String ws = "GET / HTTP/1.1[crlf]Host: [host][crlf][ws][crlf][crlf]";
        Socket refused = tunnel(2, remote.getLocalPort(), ws);
        Socket server = accept();
        assertTrue(head(server.getInputStream()).contains("\r\nUpgrade: websocket\r\n"));
        server.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
        assertEquals(-1, refused.getInputStream().read());

        Socket openvpn = tunnel(2, remote.getLocalPort(), ws);
        server = accept();
        head(server.getInputStream());
        server.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".getBytes());
        byte[] up = new byte[130];
        byte[] down = new byte[130];
        for (int i = 0; i < 130; i++) {
            up[i] = (byte) i;
            down[i] = (byte) (i * 3);
        }
        // upstream: one masked binary frame with a 16-bit length
        openvpn.getOutputStream().write(up);
        DataInputStream frames = new DataInputStream(server.getInputStream());
        assertEquals(0x82, frames.readUnsignedByte());
        assertEquals(0x80 | 126, frames.readUnsignedByte());
        assertEquals(130, frames.readUnsignedShort());
        byte[] mask = new byte[4];
        frames.readFully(mask);
        byte[] got = new byte[130];
        frames.readFully(got);
        for (int i = 0; i < 130; i++) {
            got[i] ^= mask[i % 4];
        }
        assertArrayEquals(up, got);
        // downstream: a ping is not passed on but answered with a masked pong; a binary frame's payload is passed on
        OutputStream out = server.getOutputStream();
        out.write(new byte[] {(byte) 0x89, 2, 'h', 'i', (byte) 0x82, 126, 0, (byte) 130});
        out.write(down);
        assertArrayEquals(down, openvpn.getInputStream().readNBytes(130));
        assertEquals(0x8A, frames.readUnsignedByte());
        assertEquals(0x80 | 2, frames.readUnsignedByte());
        frames.readFully(mask);
        assertEquals('h', frames.readByte() ^ mask[0]);
        assertEquals('i', frames.readByte() ^ mask[1]);
    }

    @Test
    public void tlsModeTrustsOnlyThePlatformThenSendsTheSniAndPayloadBeforeTraffic() throws Exception {
        VpnServerStandIn server = new VpnServerStandIn();
        try {
            server.start(0, "demo", "secret");
            // a certificate the platform does not trust ends the tunnel at the handshake
            Socket refused = tunnel(4, server.port(), "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]");
            assertEquals(-1, refused.getInputStream().read());
            System.setProperty("javax.net.ssl.trustStore", server.keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            Socket openvpn = tunnel(4, server.port(), "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]");
            openvpn.getOutputStream().write("AUTH demo 5ebe2294ecd0e0f08eab7690d2a6ee69:dev\n".getBytes());
            assertEquals("OK\n", read(openvpn.getInputStream(), 3));
        } finally {
            server.stop();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
        assertTrue(server.log.toString(), server.log.contains("tls sni front.example"));
        assertTrue(server.log.contains("payload Host: 127.0.0.1"));
    }
}
