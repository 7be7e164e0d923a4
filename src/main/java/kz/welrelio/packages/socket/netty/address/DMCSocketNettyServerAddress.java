package kz.welrelio.packages.socket.netty.address;

import java.net.InetSocketAddress;

public class DMCSocketNettyServerAddress {

    //region ->Singleton Realization
    private static DMCSocketNettyServerAddress ourInstance = null;
    /**
     * The address lives in a static field, so every instance and the static methods share one
     * value.
     */
    public static DMCSocketNettyServerAddress get() {
        synchronized(DMCSocketNettyServerAddress.class) {
            if(ourInstance == null)  ourInstance = new DMCSocketNettyServerAddress();
        }
        return ourInstance;
    }
    //endregion

    //region ->Variables
    private static InetSocketAddress address = null;
    //endregion

    //region ->Set/Get
    /**
     *
     * @param host {@link String}
     * @param port {@link Integer}
     */
    public static void setAddress(final String host, final int port){
        // Each call replaces the shared address. Ports outside 0 to 65535 throw
        // IllegalArgumentException.
        address = new InetSocketAddress(host, port);
    }
    /**
     *
     * @return {@link InetSocketAddress}
     */
    public static InetSocketAddress getAddress() {
        // Null until setAddress has been called.
        return address;
    }
    //endregion

}
