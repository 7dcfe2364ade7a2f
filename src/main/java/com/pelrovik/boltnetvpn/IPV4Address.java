/*
 * Wraps a dotted IPv4 address as a packed int, with the first octet in the high byte, and keeps an
 * optional highest address for the range it starts. The highest address comes from an explicit
 * value or from a prefix length. Ordering resolves both dotted strings to bytes and compares them
 * unsigned, which lets sortList sort ranges by start address.
 */
package com.pelrovik.boltnetvpn;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.util.SubnetUtils;

public class IPV4Address implements Comparable {

    private final int value;
    private final String strvalue;
    private IPV4Address highestAddress;

    public static void main(String[] args) {
        IPV4Address a = new IPV4Address("192.168.0.0");
        IPV4Address b = new IPV4Address("127.0.0.1");
        // Prints 1, since the first octets are 192 versus 127.
        System.out.println(a.compareTo(b));
    }


    public int getValue() {
        return value;
    }

    public IPV4Address(String ipAddress) {
        this.strvalue = ipAddress;
        String octets[] = ipAddress.split("\\.");

        if (octets.length != 4) throw new IllegalArgumentException();

        int value = 0x0;
        value |= (Integer.parseInt(octets[3], 10) << 0) & 0x000000FF;
        value |= (Integer.parseInt(octets[2], 10) << 8) & 0x0000FF00;
        value |= (Integer.parseInt(octets[1], 10) << 16) & 0x00FF0000;
        value |= (Integer.parseInt(octets[0], 10) << 24) & 0xFF000000;

        this.value = value;
    }

    public IPV4Address(int value) {
        this.value = value;
        this.strvalue = toString();
    }

    /**
     * Index 0 is the low byte, which is the last dotted octet: for 0xC0A80001, index 0 is 1 and
     * index 3 is 192.
     */
    public int getOctet(int index) {
        if (index < 0 || index >= 4) throw new IndexOutOfBoundsException();
        int shift = index * 8;
        return (this.value >> shift) & 0xFF;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares the packed value alone and ignores
        // highestAddress.
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IPV4Address)) return false;
        return ((IPV4Address) obj).value == this.value;
    }

    public IPV4Address next() {
        IPV4Address mip = new IPV4Address(this.value + 1);
        return mip;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();

        // Walks from index 3 down to 0 so the high byte prints first, which restores the dotted
        // order.
        for (int i = 3; i >= 0; i--) {
            b.append(getOctet(i));
            if (i != 0) {
                b.append(".");
            }
        }

        return b.toString();
    }

    @Override
    public int compareTo(Object o) {

        byte[] ip4 = new byte[1], ip5 = new byte[1];

        try {
            ip4 = InetAddress.getByName(this.toString()).getAddress();
            ip5 = InetAddress.getByName(o.toString()).getAddress();
        } catch (Exception ig) {
        }


        //shorter byte arrays sort first, so IPv4 comes before IPv6
        if ((ip4.length < ip5.length))
            return -1;
        if ((ip4.length > ip5.length))
            return 1;

        //an address that fails to resolve is compared as a one-byte placeholder

        for (int i = 0; i < ip4.length; i++) {
            byte b4 = ip4[i];
            byte b5 = ip5[i];
            // Bytes are masked to 0–255 so that octets of 128 and above, negative as Java bytes,
            // still sort after lower ones.
            if (b4 != b5) return (b4 & 0xFF) < (b5 & 0xFF) ? -1 : 1;
        }
        return 0;
    }

    public static class CustomComparator implements Comparator<IPV4Address> {
        public CustomComparator(int i) {
            this();
        }

        private CustomComparator() {
        }

        @Override
        public int compare(IPV4Address o1, IPV4Address o2) {
            return o1.compareTo(o2);
        }
    }

    public static void sortList(ArrayList<IPV4Address> list) {
        Collections.sort(list, new CustomComparator(0));
    }

    public IPV4Address getHighestAddress() {
        return highestAddress;
    }

    public IPV4Address setHighestAddress(String address) {
        setHighestAddress(new IPV4Address(address));
        return this;
    }

    public IPV4Address setHighestAddress(IPV4Address highestAddress) {
        this.highestAddress = highestAddress;
        return this;
    }

    public IPV4Address setSubnetMask(int mask) {
        if (mask > 31 && mask == 32)
            highestAddress = new IPV4Address(this.strvalue);
        else
            highestAddress = new IPV4Address(new SubnetUtils(this.strvalue + "/" + mask).getInfo().getBroadcastAddress());

        return this;
    }
}
