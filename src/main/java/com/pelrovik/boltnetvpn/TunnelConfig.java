/*
 * Holds one tunnel's connection settings as public mutable fields, fills them with defaults in the
 * constructor, and renders them as newline-separated "name: value" lines.
 */
package com.pelrovik.boltnetvpn;

public class TunnelConfig {
    public int connection_mode;
    public String host;
    public int port;
    public String payload;
    public String sni_payload;
    public String sni;
    public String proxy_host;
    public int proxy_port;

    public TunnelConfig() {
        this.connection_mode = 3;
        this.host = "203.0.113.10";
        this.port = 443;
        // The payload and sni defaults hold bracketed tokens such as [crlf] and [host], which this
        // class stores as text and never expands.
        this.payload = "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]";
        this.sni_payload = "";
        this.sni = "[host]";
        this.proxy_host = "";
        this.proxy_port = 0;
    }

    @Override
    public String toString() {
        return "connection_mode: " + this.connection_mode + "\n"
                + "host: " + this.host + "\n"
                + "port: " + this.port + "\n"
                + "payload: " + this.payload + "\n"
                + "sni: " + this.sni + "\n"
                + "sni_payload: " + this.sni_payload + "\n"
                + "proxy_host: " + this.proxy_host + "\n"
                + "proxy_port: " + this.proxy_port;
    }
}
