/*
 * Coroutine continuation for ServerListCache.fetchServers: it records the resumed value and
 * re-enters fetchServers with itself, which then carries on from its saved state.
 */
package app.vpn;

import kotlin.coroutines.Continuation;

public final class ContinuationImpl extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public String savedText;
    public Object result;
    public int state;
    public final ServerListCache cache;

    public ContinuationImpl(ServerListCache serverListCache, Continuation completion) {
        super(completion);
        this.cache = serverListCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the call as a resumption, while the lower bits keep the
        // suspension label.
        this.state |= Integer.MIN_VALUE;
        return this.cache.fetchServers(null, null, null, this);
    }
}
