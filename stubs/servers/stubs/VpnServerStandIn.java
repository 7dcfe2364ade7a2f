// Stand-in for the VPN/payload server the tunnel reaches (a plain stand-in, not the real server).
// TCP and UDP on one loopback port, one account. A TCP connection may open with TLS (a self-signed
// key made by keytool at start, kept in keyStore for a host that is to trust it; the SNI asked for
// is printed), then either sends "AUTH ..." at once or an HTTP-style payload first, answered with
// a BLT status line or, for a WebSocket upgrade, with 101 and WebSocket frames from then on.
// "AUTH <user> <md5(password)>:<device id>" gets OK and then 64 bytes every 500 ms, or FAIL and
// the connection is closed. UDP: an AUTH datagram gets OK/FAIL, later datagrams of an accepted
// peer are echoed.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class VpnServerStandIn {
    private String user;
    private String passwordMd5;
    private SSLContext tls;
    /** The key store (PKCS12, password "standin") that holds its self-signed certificate. */
    public File keyStore;
    private ServerSocket listener;
    private DatagramSocket udp;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    /** The lines it printed, without their "vpn-server: " prefix. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** Port 0 picks a free port; UDP binds the same port number. */
    public void start(int port, String user, String password) throws Exception {
        this.user = user;
        byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes());
        passwordMd5 = String.format("%032x", new BigInteger(1, digest));
        tls = selfSigned();
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", listener.getLocalPort()));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    open.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException ignored) {
            }
        });
        daemon(this::serveUdp);
        say("listening on 127.0.0.1:" + port() + " (tcp, udp)");
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void say(String line) {
        System.out.println("vpn-server: " + line);
        log.add(line);
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            if (first == -1) return;
            if (first == 0x16) {
                // TLS client hello: the byte already read is handed back to the TLS socket
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, new ByteArrayInputStream(new byte[] {0x16}), true);
                ssl.startHandshake();
                for (SNIServerName name : ((ExtendedSSLSession) ssl.getSession()).getRequestedServerNames()) {
                    say("tls sni " + (name instanceof SNIHostName ? ((SNIHostName) name).getAsciiName() : name));
                }
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) first}), in);
            }
            String line = readLine(in);
            if (!line.startsWith("AUTH ")) {
                String payload = "";
                for (; !line.isEmpty(); line = readLine(in)) {
                    say("payload " + line);
                    payload += line + "\n";
                }
                String headers = payload.toLowerCase(Locale.ROOT);
                int key = headers.indexOf("sec-websocket-key:");
                if (headers.contains("upgrade: websocket") && key != -1) {
                    String nonce = payload.substring(key + 18, payload.indexOf('\n', key)).trim();
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept(nonce) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    say("websocket 101");
                    in = wsIn(in);
                    out = wsOut(out);
                } else {
                    out.write("BLT-1.0 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                line = readLine(in);
            }
            boolean ok = authorized(line);
            say(line + (ok ? " -> OK" : " -> FAIL"));
            out.write((ok ? "OK\n" : "FAIL\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            byte[] chunk = new byte[64];
            while (ok) {
                Thread.sleep(500);
                out.write(chunk);
                out.flush();
            }
        } catch (Exception e) {
            say("connection ended: " + e);
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveUdp() {
        Set<SocketAddress> accepted = new HashSet<>();
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                byte[] reply;
                if (text.startsWith("AUTH ")) {
                    boolean ok = authorized(text);
                    say("udp " + text + (ok ? " -> OK" : " -> FAIL"));
                    if (ok) accepted.add(packet.getSocketAddress());
                    reply = (ok ? "OK\n" : "FAIL\n").getBytes(StandardCharsets.UTF_8);
                } else if (accepted.contains(packet.getSocketAddress())) {
                    reply = java.util.Arrays.copyOf(buf, packet.getLength());
                } else {
                    continue;
                }
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException ignored) {
        }
    }

    // "AUTH <user> <md5hex(password)>:<device id>"
    private boolean authorized(String line) {
        String[] f = line.split(" ");
        return f.length == 3 && f[1].equals(user) && f[2].startsWith(passwordMd5 + ":");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("EOF");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static String accept(String nonce) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((nonce + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha1);
    }

    // Payload bytes of the client's (masked) frames as one stream; a close frame ends it.
    private static InputStream wsIn(InputStream raw) {
        DataInputStream frames = new DataInputStream(raw);
        return new InputStream() {
            byte[] data = new byte[0];
            int pos;

            @Override
            public int read() throws IOException {
                while (pos == data.length) {
                    int head = frames.readUnsignedByte();
                    int second = frames.readUnsignedByte();
                    int len = second & 0x7F;
                    if (len == 126) len = frames.readUnsignedShort();
                    byte[] mask = new byte[4];
                    if ((second & 0x80) != 0) frames.readFully(mask);
                    data = new byte[len];
                    frames.readFully(data);
                    for (int i = 0; i < len; i++) data[i] ^= mask[i % 4];
                    pos = 0;
                    if ((head & 0x0F) == 8) return -1;
                }
                return data[pos++] & 0xFF;
            }
        };
    }

    // Each write goes out as one unmasked binary frame.
    private static OutputStream wsOut(OutputStream raw) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x82);
                if (len < 126) {
                    frame.write(len);
                } else {
                    frame.write(126);
                    frame.write(len >> 8);
                    frame.write(len & 0xFF);
                }
                frame.write(b, off, len);
                raw.write(frame.toByteArray());
                raw.flush();
            }
        };
    }

    // The JDK's own TLS (SunJSSE) with a key pair keytool makes into a PKCS12 file, deleted at exit.
    private SSLContext selfSigned() throws Exception {
        File dir = Files.createTempDirectory("vpn-server").toFile();
        File store = keyStore = new File(dir, "key.p12");
        dir.deleteOnExit();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "vpn", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "vpn-server");
        t.setDaemon(true);
        t.start();
    }
}
