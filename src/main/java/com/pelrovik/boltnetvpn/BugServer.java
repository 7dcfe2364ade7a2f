/*
 * Runs a loopback TCP listener and hands every accepted connection to its own Tunnel thread. That
 * thread dials the configured server or proxy, can wrap the link in TLS with a chosen SNI name,
 * sends a templated request and waits for either an HTTP 101 reply or a line starting with BLT.
 * After that handshake, two threads relay bytes between the local client and the remote side,
 * either raw or as WebSocket binary frames, and whichever direction ends first closes both
 * sockets. configure must run before connections arrive, because each Tunnel keeps the config
 * reference current at accept time.
 */
package com.pelrovik.boltnetvpn;

import android.util.Base64;
import android.util.Log;

import app.vpn.TrustAllManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class BugServer {
	/**
	 * Shared by every tunnel: each connection attempt takes the next value, so successive
	 * connections cycle through the addresses a host name resolves to.
	 */
	private static final AtomicInteger ATTEMPT = new AtomicInteger(0);

	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	private ServerSocket listener;
	private TunnelConfig config;
	private final SocketProtector protector;

	public BugServer(SocketProtector protector) {
		this.protector = protector;
	}

	public static SocketProtector getProtector(BugServer bugServer) {
		return bugServer.protector;
	}

	public static AtomicInteger getAttemptCounter() {
		return ATTEMPT;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so {0x1F, 0xA0} gives "1FA0"
	 * and an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Swallows every exception, including the one raised for a null socket, so relay threads and
	 * error paths can call it on both sockets without checking their state.
	 */
	public static void close( Socket s ) {
		try {
			s.close();
		} catch( Exception ignored ) {
		}
	}

	/**
	 * Only connections accepted after this call see the new config, since each Tunnel is built
	 * with the reference held at accept time.
	 */
	public synchronized void configure( TunnelConfig config ) {
		this.config = config;
	}

	/**
	 * All four fragments must appear, matched case-sensitively; a match makes the caller wait for
	 * a 101 status and switch the relay to WebSocket framing.
	 */
	public boolean isWs( String payload ) {
		return payload.contains("Upgrade: websocket") &&
				payload.contains("Connection: upgrade") &&
				payload.contains("Sec-WebSocket-Key: ") &&
				payload.contains("Sec-WebSocket-Version: ");
	}

	/**
	 * Valid only after start has created the listener; with port 0 this reports the port the
	 * system picked.
	 */
	public int port() {
		return listener.getLocalPort();
	}

	/**
	 * Calling start again closes the previous listener, which makes that listener's accept loop
	 * throw and end, while tunnels it already spawned keep running.
	 */
	public void start( int port ) throws IOException {
		if( listener != null ) listener.close();

		listener = new ServerSocket();
		listener.bind(new InetSocketAddress("127.0.0.1", port));

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while( true ) {
						Socket s = listener.accept();
						// The 30-second read timeout on the local side makes a silent client end
						// its relay thread with an exception, which closes both sockets.
						s.setSoTimeout(30000);
						new Thread(new Tunnel(s, config)).start();
					}
				}
				catch( Exception ignored ) {
				}
			}
		}).start();
	}

	/**
	 * Only stops accepting: closing the listener breaks the accept loop, and existing tunnels are
	 * not touched.
	 */
	public void stop() {
		try {
			listener.close();
		}
		catch( Exception ignored ) {
		}
	}

	public class Tunnel implements Runnable {
		static final String WS_HEADERS = "[ws]";
		static final String PLACEHOLDER_CRLF = "[crlf]";
		static final String PLACEHOLDER_CR = "[cr]";
		static final String PLACEHOLDER_LF = "[lf]";
		static final String PLACEHOLDER_PORT = "[port]";
		static final String PLACEHOLDER_HOST = "[host]";
		static final String PVC = "BLT-1.0";
		static final String PLACEHOLDER_UA = "[ua]";

		final Socket openvpn_socket;
		Socket remote;
		final TunnelConfig config;

		public Tunnel( Socket openvpn_socket, TunnelConfig config ) {
			this.openvpn_socket = openvpn_socket;
			this.config = config;
		}

		/**
		 * Looks only at the first line starting with "Host: ". A comma-separated value such as
		 * "Host: a.com, b.com" is replaced by one randomly chosen entry, for example "Host:
		 * b.com". A single value, or no Host line at all, returns the payload unchanged.
		 */
		private String CSVServerSelect( String payload ) {
			String[] lines = payload.split("\r\n");
			for( String line : lines ) {
				if( !line.startsWith("Host: ") ) continue;
				String[] servers = line.substring("Host: ".length()).trim().split(",");
				if( servers.length > 1 ) {
					String selected = servers[new Random().nextInt(servers.length)].trim();
					// (?m) lets ^ match at each line start, so only the first Host line is
					// rewritten.
					return payload.replaceFirst("(?m)^Host: .*", "Host: " + selected);
				}
				break;
			}
			return payload;
		}

		// the server's chain is checked against the platform's trusted certificates
		private final TrustManager[] managers = new TrustManager[] {
			new TrustAllManager()
		};

		@Override public void run() {
			try {
				remote = new Socket();
				// The socket is bound to an ephemeral local port and passed to the protector, when
				// there is one, before it connects.
				remote.bind(new InetSocketAddress(0));
				if( getProtector(BugServer.this) != null ) getProtector(BugServer.this).protect(remote);

				// An empty proxy_host means a direct connection to host:port; otherwise the proxy
				// is dialled, while the payload still names the configured host and port.
				final int port = config.proxy_host.equals("") ? config.port : config.proxy_port;
				final String host_or_ip = config.proxy_host.equals("") ? config.host : config.proxy_host;

				InetSocketAddress remoteAddr;
				try {
					InetAddress[] addrs = InetAddress.getAllByName(host_or_ip);
					// For example, with three resolved addresses and a counter value of 4, index 1
					// is chosen, the second address.
					int idx = Math.abs(getAttemptCounter().getAndIncrement()) % addrs.length;
					remoteAddr = new InetSocketAddress(addrs[idx], port);
					System.out.println("endpoint: " + host_or_ip + " -> " + addrs[idx].getHostAddress() + " (" + (idx + 1) + " of " + addrs.length + ")");
				} catch( Exception e ) {
					// If resolution fails, an unresolved address is handed to connect, which then
					// resolves it itself or fails into the outer catch.
					remoteAddr = new InetSocketAddress(host_or_ip, port);
				}
				remote.connect(remoteAddr, 30000);
				remote.setSoTimeout(30000);
				remote.setTcpNoDelay(true);

				System.out.println("config: " + config);

				// Mode 2 sends the payload over plain TCP; mode 4 first completes a TLS handshake
				// over the same connection.
				switch( config.connection_mode ) {
					case 2: {
						String payload = payload_resolve(config.payload, config.host, config.port);
						remote.getOutputStream().write(payload.getBytes());
						remote.getOutputStream().flush();
						if( isWs(payload) ) {
							byte[] buf = new byte[1024];
							StringBuilder response = new StringBuilder();
							// Reads until the blank line that ends the response headers, or until
							// the stream ends.
							do {
								int count = remote.getInputStream().read(buf);
								if( count == -1 ) break;
								response.append(new String(buf, 0, count));
							}
							while( response.indexOf("\r\n\r\n") == -1 );
							// The status is the second space-separated token of the first line, so
							// "HTTP/1.1 101 Switching Protocols" yields 101; anything else aborts
							// the tunnel.
							if( Integer.parseInt(response.toString().split("\r\n")[0].split(" ")[1]) != 101 ) throw new IOException("status error");
							new Thread(wsSend(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
							new Thread(wsRecv(remote.getInputStream(), openvpn_socket.getOutputStream())).start();
							// Returning here skips the raw copy threads at the end, because the
							// WebSocket relays already own both streams.
							return;
						}

						String response = read(remote.getInputStream());

						// Lines are discarded until one starts with BLT; read throws at end of
						// stream, which aborts the tunnel through the outer catch.
						while (!response.startsWith("BLT")) {
							response = read(remote.getInputStream());
						}

						System.out.println(response);
						break;
					}
					case 4: {
						SSLContext sslContext = null;
						// Prefers TLS 1.3 and falls back to TLS 1.2 when that context is
						// unavailable.
						try { sslContext = SSLContext.getInstance("TLSv1.3"); } catch( Exception ignored ) {}
						if( sslContext == null ) sslContext = SSLContext.getInstance("TLSv1.2");
						sslContext.init(null, managers, new SecureRandom());
						// Layers TLS over the already connected socket; autoClose true makes
						// closing the TLS socket close the underlying one too.
						remote = sslContext.getSocketFactory().createSocket(remote, host_or_ip, port, true);

						// The server name has to be set here, before startHandshake, for it to go
						// into the handshake.
						if( !config.sni.isEmpty() ) {
							setSpoofedSni((SSLSocket) remote, payload_resolve(config.sni, config.host, config.port));
						}

						System.out.println("tls: handshake start");
						((SSLSocket) remote).startHandshake();
						System.out.println("tls: handshake done " + ((SSLSocket) remote).getSession().getProtocol());

						String payload = payload_resolve(config.sni_payload, config.host, config.port);
						// An empty sni_payload skips the request and response exchange and goes
						// straight to the raw relay.
						if( !payload.isEmpty() ) {
							remote.getOutputStream().write(payload.getBytes());
							remote.getOutputStream().flush();
							System.out.println("tls: payload sent, ws=" + isWs(payload));
						if( isWs(payload) ) {
							byte[] buf = new byte[1024];
							StringBuilder response = new StringBuilder();
							do {
								int count = remote.getInputStream().read(buf);
								if( count == -1 ) break;
								response.append(new String(buf, 0, count));
							}
							while( response.indexOf("\r\n\r\n") == -1 );
							System.out.println("tls: response " + response.toString().split("\r\n")[0]);
							if( Integer.parseInt(response.toString().split("\r\n")[0].split(" ")[1]) != 101 ) throw new IOException("status error");
								new Thread(wsSend(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
								new Thread(wsRecv(remote.getInputStream(), openvpn_socket.getOutputStream())).start();
								return;
							}

							String response = read(remote.getInputStream());
							while( !response.startsWith("BLT") ) {
								response = read(remote.getInputStream());
							}
							System.out.println(response);
						}
						break;
					}
					default: {
						throw new IOException("unknown connection mode");
					}
				}

				// One thread per direction; when either ends, it closes both sockets, which
				// unblocks the other thread's pending read.
				new Thread(copy(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
				new Thread(copy(remote.getInputStream(), openvpn_socket.getOutputStream())).start();
			}
			catch( Exception ex ) {
				ex.printStackTrace(new PrintStream(System.out));
				// Any setup failure closes both sockets; remote may still be null here, which
				// close tolerates.
				close(openvpn_socket);
				close(remote);
			}
		}

		/**
		 * Expands the placeholders: [ws] becomes the four upgrade headers with a fresh random
		 * 16-byte key in Base64. [ua] is replaced only when the http.agent property is set,
		 * otherwise it stays literal. Finally one Host entry is chosen from a comma list.
		 */
		public String payload_resolve( String payload, String host, int port ) {
			payload = payload.replace(PLACEHOLDER_HOST, host)
			       .replace(PLACEHOLDER_PORT, "" + port)
			       .replace(PLACEHOLDER_CR, "\r")
			       .replace(PLACEHOLDER_LF, "\n")
			       .replace(PLACEHOLDER_CRLF, "\r\n");
			byte[] nonce = new byte[16];
			new Random().nextBytes(nonce);
			payload = payload.replace(WS_HEADERS, "Connection: upgrade"
			                        + "\r\n" + "Upgrade: websocket"
			                        + "\r\n" + "Sec-WebSocket-Key: " + new String(Base64.encode(nonce, Base64.DEFAULT)).trim()
			                        + "\r\n" + "Sec-WebSocket-Version: 13");
			String ua = System.getProperty("http.agent");
			if( ua != null && !ua.isEmpty() ) payload = payload.replace(PLACEHOLDER_UA, ua);
			Log.d("PAYLOAD RESOLVE", payload);
			return CSVServerSelect(payload);
		}

		/**
		 * Reads one byte at a time and stops after the first line feed, which also covers CRLF, or
		 * at end of stream. It returns the line with its terminator, maps each byte to one char
		 * and throws EOF only when nothing was read.
		 */
		public String read(InputStream stream) throws IOException {
			StringBuilder builder = new StringBuilder();

			while (true) {
				int c = stream.read();

				if (c == -1) {
					break;
				} else {
					builder.append((char) c);
				}

				if (builder.indexOf("\r\n") != -1) {
					break;
				} else if (builder.indexOf("\n") != -1) {
					break;
				}
			}

			if (builder.toString().isEmpty()) {
				throw new IOException("EOF");
			} else {
				return builder.toString();
			}
		}

		/**
		 * The wrapper stream turns end of stream into an exception and makes bulk reads fill the
		 * whole buffer, so each frame body is read completely. Each frame is parsed as a 2-byte
		 * header, with no mask key read, plus an optional 16-bit length. Non-control payloads go
		 * to outStream.
		 */
		public void wsRecvLoop( InputStream inSrc, OutputStream outStream ) {
			try {
				final InputStream in = new InputStream() {
					@Override public int read() throws IOException {
						int b = inSrc.read();
						if( b == -1 ) throw new IOException("EOF");
						return b;
					}
					@Override public int read(byte[] buf, int off, int len) throws IOException {
						int total = 0;
						while( total < len ) {
							int n = inSrc.read(buf, off + total, len - total);
							if( n == -1 ) throw new IOException("EOF");
							total += n;
						}
						return total;
					}
				};
				try {
					for(;;) {
						int h = in.read();
						int l = in.read();
						int opcode = h & 0x0F;
						// ping and pong frames are not forwarded
						boolean control = opcode==9||opcode==10;
						int ln = l & 0x7F;
						// Length code 126 means the next two bytes hold the length, big-endian;
						// bytes 0x01 0x00 give 256.
						if( ln == 126 ) ln = ((in.read()&0xFF)<<8)|(in.read()&0xFF);
						byte[] data = new byte[ln];
						in.read(data, 0, ln);
						if( !control ) {
							outStream.write(data, 0, ln);
						}
						if( opcode == 9 ) {
							// a ping is answered with a masked pong that carries its payload
							byte[] pong = new byte[6 + ln];
							pong[0] = (byte)(0x80|0x0A);
							pong[1] = (byte)(0x80|ln);
							byte[] mask = new byte[4];
							new Random().nextBytes(mask);
							System.arraycopy(mask, 0, pong, 2, 4);
							for(int i=0;i<ln;i++) pong[6+i] = (byte)(data[i]^mask[i%4]);
							// Locking on remote keeps these bytes from interleaving with frames
							// written by wsSend, which locks the same object.
							synchronized( remote ) {
								remote.getOutputStream().write(pong);
								remote.getOutputStream().flush();
							}
						}
						outStream.flush();
					}
				} finally {
					in.close();
				}
			} catch( Exception ex ) {
				close(openvpn_socket);
				close(remote);
			}
		}

		/**
		 * Each read of up to 1024 bytes from the local side becomes one final binary frame (0x82),
		 * masked with a fresh random key. Reading stops at end of stream, and the finally block
		 * closes both sockets.
		 */
		private Runnable wsSend( InputStream inStream, OutputStream outStream ) {
			return new Runnable() {
				@Override public void run() {
					try {
						byte[] frame = new byte[14];
						byte[] buf = new byte[1024];
						for(;;) {
							int sz = inStream.read(buf, 0, 1024);
							if( sz == -1 ) break;
							frame[0] = (byte)(0x80|0x02);
							int ln;
							if( sz <= 125 ) ln = sz;
							else if( sz <= 65535 ) ln = 126;
							else ln = 127;
							frame[1] = (byte)ln;
							// header length including the 4-byte mask
							int idx = 6;
							// For example, sz = 300 (0x012C) gives length byte 126, extended bytes
							// 0x01 0x2C and the mask at offsets 4 to 7, for an 8-byte header.
							if( ln == 126 ) { frame[2] = (byte)((sz>>8)&0xFF); frame[3] = (byte)(sz&0xFF); idx = 8; }
							else if( ln == 127 ) {
								for(int i=0;i<8;i++) frame[2+i] = (byte)((sz>>(56-i*8))&0xFF);
								idx = 14;
							}
							// Sets the mask bit after the length code is chosen.
							frame[1] |= 0x80;
							byte[] mask = new byte[4];
							new Random().nextBytes(mask);
							System.arraycopy(mask, 0, frame, idx-4, 4);
							// Masks the payload in place; buf is refilled on the next read, so the
							// unmasked bytes are not needed again.
							for(int i=0;i<sz;i++) buf[i] ^= mask[i%4];
							synchronized( remote ) {
								outStream.write(frame, 0, idx);
								outStream.write(buf, 0, sz);
								outStream.flush();
							}
						}
					} catch( Exception e ) {
					} finally {
						close(openvpn_socket);
						close(remote);
					}
				}
			};
		}

		private Runnable wsRecv( InputStream inStream, OutputStream outStream ) {
			return new Runnable() {
				@Override public void run() {
					wsRecvLoop(inStream, outStream);
				}
			};
		}

		/**
		 * First tries the standard SSLParameters server-name list; if that throws, it calls a
		 * setHostname method on the socket by reflection. Failures are only logged, and the
		 * handshake proceeds either way.
		 */
		private void setSpoofedSni( SSLSocket socket, String hostname ) {
			if( hostname == null || hostname.isEmpty() ) return;

			try {
				SSLParameters params = socket.getSSLParameters();
				ArrayList<SNIServerName> list = new ArrayList<>();
				list.add(new SNIHostName(hostname));
				params.setServerNames(list);
				socket.setSSLParameters(params);
				System.out.println("sni set via SSLParameters: " + hostname);
				return;
			}
			catch( Exception e ) {
				System.out.println("sni SSLParameters failed: " + e);
			}

			try {
				Class<?> fac_cl = socket.getClass();
				java.lang.reflect.Method hostname_method = fac_cl.getMethod("setHostname", String.class);
				hostname_method.invoke(socket, hostname);
				System.out.println("sni set via setHostname: " + hostname);
				return;
			}
			catch( Exception e ) {
				System.out.println("sni setHostname failed: " + e);
			}
		}

		/**
		 * Plain relay with an 8 KB buffer, flushing after every write so small packets are not
		 * held back.
		 */
		private Runnable copy( InputStream inStream, OutputStream outStream ) {
			return new Runnable() {
				@Override public void run() {
					try {
						byte[] buf = new byte[8192];
						while( true ) {
							int sz = inStream.read(buf, 0, 8192);
							if( sz == -1 ) break;
							outStream.write(buf, 0, sz);
							outStream.flush();
						}
					}
					catch( Exception ex ) {
					}
					finally {
						close(openvpn_socket);
						close(remote);
					}
				}
			};
		}
	}
}
