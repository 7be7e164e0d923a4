/*
 * States of the connection, where MANUAL_DISCONNECTION is the one that stops the handler from
 * reconnecting.
 */
package kz.welrelio.packages.socket.netty.client_old;

enum DMCSocketNettyClientStatuses {
    UNKNOWN,
    CONNECTION_BREAK,
    CONNECTED,
    MANUAL_DISCONNECTION
}
