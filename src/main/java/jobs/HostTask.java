package jobs;

import android.util.Log;

import app.vpn.HostCache;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

public final class HostTask implements Runnable {
    public final int kind;
    public final String host;

    public HostTask(int kind, String host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12: {
                // Only IPv4 addresses are kept, in the resolver's order. A failed lookup leaves
                // the cache as it was.
                try {
                    ArrayList addresses = new ArrayList();
                    for (InetAddress address : InetAddress.getAllByName(this.host)) {
                        if (address instanceof Inet4Address) {
                            addresses.add(address.getHostAddress());
                        }
                    }
                    synchronized (HostCache.resolvedHosts) {
                        HostCache.resolvedHosts.put(this.host, addresses);
                    }
                    Log.i("Apex", "resolved " + this.host + ": " + addresses.size() + " addresses");
                } catch (Exception e) {
                    Log.i("Apex", "resolve failed for " + this.host + ": " + e);
                }
                break;
            }
        }
    }
}
