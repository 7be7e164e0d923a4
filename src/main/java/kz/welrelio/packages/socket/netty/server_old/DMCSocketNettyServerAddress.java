/*
 * Holds the server address as a static InetSocketAddress. It is built at class load from the
 * system properties dmc.socket.host and dmc.socket.port, with built-in fallbacks, and setAddress
 * can replace it.
 */
package kz.welrelio.packages.socket.netty.server_old;

import java.net.InetSocketAddress;

public class DMCSocketNettyServerAddress {
    private static InetSocketAddress address = new InetSocketAddress(System.getProperty("dmc.socket.host", "172.28.59.10"), Integer.getInteger("dmc.socket.port", 12000));

    public static void setAddress(String host, int port) {
        // Creating the InetSocketAddress resolves the host name right away.
        address = new InetSocketAddress(host, port);
    }

    public static InetSocketAddress getAddress() {
        return address;
    }
}
