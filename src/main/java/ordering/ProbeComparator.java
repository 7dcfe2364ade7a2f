package ordering;

import app.vpn.PingResult;

import java.util.Comparator;

public final class ProbeComparator implements Comparator {
    public final int kind;

    public ProbeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            // Kind 2: fastest probe first.
            default:
                return Long.compare(((PingResult) a).ms, ((PingResult) b).ms);
        }
    }
}
