/*
 * Splits an inclusive IPv4 range into CIDR blocks. Addresses become unsigned 32-bit values held in
 * longs, and the range is walked upward, with each step emitting the largest aligned block that
 * fits before end.
 */
package com.pelrovik.boltnetvpn;

import java.util.ArrayList;
import java.util.List;

public class CIDRUtil {

    // The fewest CIDR blocks that cover startIp..endIp (both included)
    public static List<String> range2cidrlist(String startIp, String endIp) {
        long start = ipToLong(startIp);
        long end = ipToLong(endIp);
        List<String> result = new ArrayList<>();
        // A start above end gives an empty list.
        while (start <= end) {
            // The largest block aligned at start ...
            int prefix = 32 - Long.numberOfTrailingZeros(start == 0 ? 1L << 32 : start);
            // ... shrunk until it ends inside the range
            while (start + (1L << (32 - prefix)) - 1 > end) {
                prefix++;
            }
            result.add(longToIp(start) + "/" + prefix);
            start += 1L << (32 - prefix);
        }
        return result;
    }

    private static long ipToLong(String ip) {
        String[] octets = ip.split("\\.");
        long value = 0;
        for (String octet : octets) {
            value = (value << 8) | Integer.parseInt(octet);
        }
        return value;
    }

    private static String longToIp(long value) {
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
