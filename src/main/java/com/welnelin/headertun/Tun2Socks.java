/*
 * Loads the native tun2socks library when the class initializes, and exposes native calls to start
 * and stop it plus static fields for the tun interface settings.
 */
package com.welnelin.headertun;

public abstract class Tun2Socks {
    static {
        System.loadLibrary("tun2socks");
    }

    public static int tunFd;
    public static String tunAddress;
    public static String tunGateway;
    public static String dnsServer;
    public static String ipv6Address;
    public static boolean libraryLoaded = true;

    /**
     * The native run is given the tun file descriptor, MTU, address, netmask, SOCKS server and UDP
     * gateway addresses, plus the transparent-DNS flag.
     */
    public static native int runTun2Socks(int vpnInterfaceFileDescriptor, int vpnInterfaceMTU,
                                          String vpnIpAddress, String vpnNetMask, String socksServerAddress, String udpgwServerAddress, int udpgwTransparentDNS);

    public static native void terminateTun2Socks();
}
