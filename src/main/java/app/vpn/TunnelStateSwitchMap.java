/*
 * Maps UDPTunnelStatus.TunnelState ordinals to case numbers 1 to 4, so code can switch on these
 * states by int.
 */
package app.vpn;

import com.pelrovik.boltnetvpn.UDPTunnelStatus;

public abstract class TunnelStateSwitchMap {
    /**
     * Indexed by ordinal. Any state not listed below keeps the value 0.
     */
    public static final int[] $SwitchMap$com$pelrovik$boltnetvpn$UDPTunnelStatus$TunnelState;

    static {
        int[] iArr = new int[UDPTunnelStatus.TunnelState.values().length];
        // Each entry has its own try block. A state missing at runtime raises NoSuchFieldError and
        // leaves its slot at 0 without stopping the remaining entries.
        try {
            iArr[UDPTunnelStatus.TunnelState.CONNECTING.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[UDPTunnelStatus.TunnelState.CONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[UDPTunnelStatus.TunnelState.DISCONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$pelrovik$boltnetvpn$UDPTunnelStatus$TunnelState = iArr;
    }
}
