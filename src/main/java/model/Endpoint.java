package model;

import java.util.Objects;

/**
 * A host and port; equal values make equal KeyTriples.
 */
public final class Endpoint {
    public final String host;
    public final int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Endpoint)) {
            return false;
        }
        Endpoint other = (Endpoint) obj;
        return port == other.port && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(host) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
