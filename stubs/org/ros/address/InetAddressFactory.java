/* Stand-in for rosjava's InetAddressFactory: a small in-process replacement written for this project. */

package org.ros.address;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Finds an address of this machine that other machines can reach. */
public final class InetAddressFactory {
    private InetAddressFactory() {
    }

    /** A non-loopback IPv4 address (else IPv6) of any interface; the loopback address when there is none. */
    public static InetAddress newNonLoopback() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                addresses.addAll(Collections.list(ni.getInetAddresses()));
            }
        } catch (SocketException | NullPointerException e) {
            // no interface list: fall back to loopback
        }
        return pick(addresses);
    }

    /** As newNonLoopback, restricted to one interface. */
    public static InetAddress newNonLoopbackForNetworkInterface(NetworkInterface networkInterface) {
        return pick(Collections.list(networkInterface.getInetAddresses()));
    }

    private static InetAddress pick(List<InetAddress> addresses) {
        InetAddress ipv6 = null;
        for (InetAddress address : addresses) {
            if (address.isLoopbackAddress()) {
                continue;
            }
            if (address instanceof Inet4Address) {
                return address;
            }
            if (ipv6 == null || ipv6.isLinkLocalAddress() && !address.isLinkLocalAddress()) {
                ipv6 = address;
            }
        }
        return ipv6 != null ? ipv6 : InetAddress.getLoopbackAddress();
    }
}
