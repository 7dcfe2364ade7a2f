/*
 * Immutable value for one server ping: its list index, name, optional host and a time in
 * milliseconds, compared field by field.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class PingResult {
    public final int index;
    public final String name;
    public final String host;
    public final long ms;

    public PingResult(int index, String name, String host, long ms) {
        // name must not be null. host may be null, and equals and hashCode both allow for that.
        Intrinsics.checkNotNullParameter(name, "name");
        this.index = index;
        this.name = name;
        this.host = host;
        this.ms = ms;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PingResult)) {
            return false;
        }
        PingResult other = (PingResult) o;
        if (index != other.index) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(host, other.host)) {
            return false;
        }
        return ms == other.ms;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31, so equal results always
        // hash equally.
        int result = Integer.hashCode(index) * 31;
        result = (name.hashCode() + result) * 31;
        result = ((host != null ? host.hashCode() : 0) + result) * 31;
        return Long.hashCode(ms) + result;
    }

    @Override
    public final String toString() {
        return "Result(index=" + index + ", name=" + name + ", host=" + host + ", ms=" + ms + ")";
    }
}
