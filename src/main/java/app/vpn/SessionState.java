/*
 * One static field without synchronization, read and written directly by any code.
 */
package app.vpn;

/**
 * Per-session marks shared across the app. startMark is reset to 0 whenever a new session
 * begins (SIM change, failover).
 */
public abstract class SessionState {
    public static long startMark;
}
