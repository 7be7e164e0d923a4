/*
 * Connection states that a client status holder can take, starting with UNKNOWN.
 */
package kz.welrelio.packages.socket.netty.client.statuses;

public enum DMCClientStatuses {
    UNKNOWN,
    CONNECTION_BREAK,
    CONNECTED,
    MANUAL_DISCONNECTION
}
