/*
 * Process-wide broadcast of tunnel state: listeners register in a static list, and updateState
 * calls each one in turn.
 */
package com.pelrovik.boltnetvpn;

import java.util.concurrent.CopyOnWriteArrayList;

// The UDP tunnel's state, passed on to every listener
public class UDPTunnelStatus {

    public enum TunnelState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATION_FAILED
    }

    public interface TunnelStateListener {
        void onStateChanged(TunnelState state);

        void onByteTransferred(long sent, long received);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners during a broadcast without breaking
     * the loop, which iterates over a snapshot.
     */
    private static final CopyOnWriteArrayList<TunnelStateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addTunnelStateListener(TunnelStateListener listener) {
        // Registering the same listener twice still gives one call per update.
        listeners.addIfAbsent(listener);
    }

    public static void rmvTunnelStateListener(TunnelStateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(TunnelState state) {
        // Calls run synchronously on the caller's thread, in registration order.
        for (TunnelStateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }
}
