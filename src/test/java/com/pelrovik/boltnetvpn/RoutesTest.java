package com.pelrovik.boltnetvpn;

import static org.junit.Assert.assertEquals;

import android.net.VpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    // The ranges UDPTunnel leaves out of the tunnel; its server (203.0.113.20 or 127.0.0.1) and 255.255.255.255 lie inside them
    private static final String[] EXCLUDED = {"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8",
            "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16",
            "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4"};

    private static List<String> routes() {
        List<String> routes = new ArrayList<>();
        UDPTunnel.excludePrivateRoutes(new VpnService().new Builder() {
            @Override
            public VpnService.Builder addRoute(String address, int prefix) {
                routes.add(address + "/" + prefix);
                return this;
            }
        });
        return routes;
    }

    private static long[] range(String cidr) {
        String[] parts = cidr.split("/");
        long start = 0;
        for (String octet : parts[0].split("\\.")) {
            start = start << 8 | Integer.parseInt(octet);
        }
        return new long[] {start, start + (1L << (32 - Integer.parseInt(parts[1]))) - 1};
    }

    @Test
    public void routesAndExcludedRangesTileTheAddressSpace() throws Exception {
        // the tunnel adds its server to the excluded list: the configured one, then the host's loopback stand-in
        Field excluded = UDPTunnel.class.getDeclaredField("ROUTE_EXCLUDE_LIST");
        excluded.setAccessible(true);
        for (String server : new String[] {"203.0.113.20", "127.0.0.1"}) {
            ((List<IPV4Address>) excluded.get(null)).add(new IPV4Address(server));
            assertTiles(routes());
        }
    }

    private static void assertTiles(List<String> routes) {
        List<long[]> all = new ArrayList<>();
        for (String cidr : routes) {
            all.add(range(cidr));
        }
        for (String cidr : EXCLUDED) {
            all.add(range(cidr));
        }
        all.sort((a, b) -> Long.compare(a[0], b[0]));
        long next = 0;
        for (long[] r : all) {
            // an overlap or a gap shows here
            assertEquals(routes.toString(), next, r[0]);
            next = r[1] + 1;
        }
        assertEquals(1L << 32, next);
        // the excluded list is kept between connects: a second call adds the same routes
        assertEquals(routes, routes());
    }
}
